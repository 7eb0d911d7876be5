package com.belrivan.wjpet.network;

import java.util.List;

/**
 * 服务器返回的通用结构：status 为 "1" 表示成功，describe 为失败描述，
 * obj 为单个对象，objlist 为对象列表
 */
public class ResponseBean<T> {
	public String status;
	public String describe;
	public T obj;
	public List<T> objlist;
}
