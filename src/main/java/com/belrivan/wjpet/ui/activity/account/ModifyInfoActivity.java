/*
 * Provides a screen for editing the signed-in user's profile and pet details: avatar, nickname,
 * breed, pet type, city, age, weight and food brand. On start it sends five requests. Their
 * responses fill the picker lists and load the current values into the buttons: each button's text
 * holds the display value and its tag holds the server id. Pickers and the avatar upload report
 * back through one shared handler. The handler compares each choice with the cached profile and
 * shows the submit button when something changed. Submit validates the form, posts it, and on
 * success closes with RESULT_OK.
 */
package com.belrivan.wjpet.ui.activity.account;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dalvoza.android.image.ImageMenu;
import com.dalvoza.android.image.MultiImageSelectorActivity;
import com.dalvoza.android.media.FileUtils;
import com.dalvoza.android.media.ImageLoaderUtils;
import com.dalvoza.android.media.MediaFileUtils;
import com.dalvoza.android.network.gson.GsonUtils;
import com.dalvoza.android.network.volley.CusJsonObjRequest;
import com.dalvoza.android.utils.LogUtils;
import com.dalvoza.android.utils.StringUtils;
import com.dalvoza.android.widgets.CircleImageView;
import com.dalvoza.android.widgets.ToastUtils;
import com.google.gson.reflect.TypeToken;
import com.belrivan.wjpet.R;
import com.belrivan.wjpet.bean.ProvinceBean;
import com.belrivan.wjpet.bean.account.DFBrandBean;
import com.belrivan.wjpet.bean.account.PetRaceBean;
import com.belrivan.wjpet.bean.account.PetTypeBean;
import com.belrivan.wjpet.bean.my.UserInfoBean;
import com.belrivan.wjpet.network.RequestUtil;
import com.belrivan.wjpet.network.ResponseBean;
import com.belrivan.wjpet.ui.activity.BaseActivity;
import com.belrivan.wjpet.ui.fragment.dialog.WheelDialog;
import com.belrivan.wjpet.util.SharedPrefsUtil;
import com.belrivan.wjpet.util.media.FileUploadUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Registers itself as the single click listener for the avatar, the picker buttons and the submit
 * button, and dispatches in onClick by view id.
 */
public class ModifyInfoActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Serves both as the log tag and as the fragment tag for every WheelDialog shown here.
     */
    private static final String TAG = ModifyInfoActivity.class.getSimpleName();
    /**
     * Its visibility marks unsaved changes. The nickname watcher, a changed picker choice or a
     * finished avatar upload makes it visible. A nickname matching the cached one or a successful
     * save hides it.
     */
    private Button actionBtn;               // 提交按钮
    private CircleImageView mCircleImageView;  // 头像 ImageView
    private EditText nicknameEt;            // 昵称
    /**
     * Each picker button keeps the display text in its text and the server id in its tag; submit
     * and the handler read the tag.
     */
    private Button raceBtn;                 // 宠物种族
    private RelativeLayout typeRl;          // 宠物类型所在 RelativeLayout
    private Button typeBtn;                 // 宠物类型
    private Button cityBtn;                 // 所在城市
    private Button ageBtn;                  // 宠物年龄
    private Button weightBtn;               // 宠物体重
    private RelativeLayout foodBrandsRl;    // 狗粮品牌所在的 RelativeLayout
    private Button foodBrandsBtn;           // 狗粮品牌

    private static final int REQUEST_CODE_IMAGE = 100; // 选择图片的请求码
    /**
     * Passed to every WheelDialog and to the upload utility, so picker choices and upload results
     * all come back through its handleMessage.
     */
    private CommonHandler mCommonHandler;   // 公共的 Handler
    /**
     * After a crop, its mCropPhotoFile is read in onActivityResult to get the cropped image.
     */
    private ImageMenu mImageMenu;           // 头像裁剪工具
    // 宠物种类
    private List<String> mPetRaceList = new ArrayList<>();
    // 宠物类型
    private List<String> mPetTypeList = new ArrayList<>();
    // 省市数据
    private List<ProvinceBean> mProvinceBeans = null;
    // 狗粮品牌
    private List<String> mDFBrandList = new ArrayList<>();
    // 头像名（用于上传到服务器）
    private String avatarName = "";
    // 昵称 标记位：0——昵称没有修改  1——昵称有修改
    private String nicknameTag = "0";
    // 品种id
    private String mBreedId = "";

    /**
     * Only inflates the layout. View lookup, data loading and listeners are done in the overridden
     * findViews, initData and setListeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acc_edit_info);
    }

    /**
     * initData and setListeners dereference these fields, so this lookup has to run before either
     * of them.
     */
    @Override
    protected void findViews() {
        super.findViews();
        actionBtn = (Button) findViewById(R.id.btn_action);
        mCircleImageView = (CircleImageView) findViewById(R.id.circleImageView);
        nicknameEt = (EditText) findViewById(R.id.et_nickname);
        raceBtn = (Button) findViewById(R.id.btn_race);
        typeRl = (RelativeLayout) findViewById(R.id.rl_type);
        typeBtn = (Button) findViewById(R.id.btn_type);
        cityBtn = (Button) findViewById(R.id.btn_city);
        ageBtn = (Button) findViewById(R.id.btn_age);
        weightBtn = (Button) findViewById(R.id.btn_weight);
        foodBrandsRl = (RelativeLayout) findViewById(R.id.rl_food_brands);
        foodBrandsBtn = (Button) findViewById(R.id.btn_food_brands);
    }

    /**
     * Starts five independent requests, whose responses may arrive in any order. The food brand
     * row shows only for the dog breed, and the brand response hides it when its list is empty.
     */
    @Override
    protected void initData() {
        super.initData();
        setCurrentTitle(R.string.edit_info_title);
        actionBtn.setText(R.string.com_submit);
        // Created before any request or dialog, because dialogs and the upload utility post their
        // results to it.
        mCommonHandler = new CommonHandler(ModifyInfoActivity.this);
        mImageMenu = new ImageMenu();
        mImageMenu.setParam(this, true);
        // May be null when no breed has been cached yet. mBreedId is seeded from it so the first
        // pet-type request sends the last known breed; setUserInfo later writes the preference but
        // not this field.
        String petType = SharedPrefsUtil.getInstance(mActivity).getString("petType", null);
        mBreedId = petType;
        // Only breed id "1" shows the brand row at first; any other cached value hides it until a
        // breed is picked.
        if (StringUtils.equals("1", petType)) { // 狗狗
            foodBrandsRl.setVisibility(View.VISIBLE);
        } else {
            foodBrandsRl.setVisibility(View.GONE);
        }
        // 请求品牌数据
        loadDogFoodBrand();
        // 请求用户信息
        loadUserInfo();
        // 请求宠物种族
        loadPetRace();
        // 请求宠物类型
        loadPetType();
        // 请求省市数据
        loadPlaceDatas();
    }

    @Override
    protected void setListeners() {
        super.setListeners();
        doReturn();
        actionBtn.setOnClickListener(this); // 提交按钮
        mCircleImageView.setOnClickListener(this); // 头像
        // Only afterTextChanged does work; the other two callbacks are empty.
        nicknameEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Each text change schedules its own check 1500 ms later, and none is cancelled. A
                // burst of typing therefore runs one check per change, and the last check to run
                // sets nicknameTag and the button.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Compares against the cached profile, not the server. With no cached
                        // profile the check does nothing. When loadUserInfo fills the field, the
                        // profile is saved right after setText, so the delayed check finds equal
                        // names and hides the button.
                        UserInfoBean userInfo = SharedPrefsUtil.getInstance(mActivity).getUserInfo();
                        if (null != userInfo) {
                            if (StringUtils.equals(s.toString(), userInfo.nickname)) {
                                // 属于 昵称没有修改
                                nicknameTag = "0";
                                actionBtn.setVisibility(View.GONE);
                            } else {
                                // 属于 昵称有修改
                                nicknameTag = "1";
                                actionBtn.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }, 1500);

            }
        });
        raceBtn.setOnClickListener(this); // 宠物种族
        typeBtn.setOnClickListener(this); // 宠物类型
        cityBtn.setOnClickListener(this); // 所在城市
        ageBtn.setOnClickListener(this); // 宠物年龄
        weightBtn.setOnClickListener(this); // 宠物体重
        foodBrandsBtn.setOnClickListener(this); // 狗粮品牌
    }

    @Override
    public void onClick(View v) {
        // Every picker goes through WheelDialog with the button it edits and the shared handler.
        // The handler later matches the returned button by identity.
        switch (v.getId()) {
            case R.id.circleImageView: // 头像
                // Opens the image selector with the camera option, in single-select mode with at
                // most one image.
                Intent imageIntent = new Intent(mActivity, MultiImageSelectorActivity.class);
                // 是否显示调用相机拍照
                imageIntent.putExtra("show_camera", true);
                // 最大可选择图片数量
                imageIntent.putExtra("max_select_count", 1);
                // 选择模式
                imageIntent.putExtra("select_count_mode", MultiImageSelectorActivity.MODE_SINGLE);
                // The chosen path comes back in onActivityResult under REQUEST_CODE_IMAGE and is
                // then sent to cropping.
                startActivityForResult(imageIntent, REQUEST_CODE_IMAGE);
                break;
            case R.id.btn_race: // 宠物种族
                WheelDialog raceDialog = WheelDialog.newInstance("选择宠物种族", raceBtn, mCommonHandler);
                // Passes the list as it stands at click time, so a dialog opened before the breed
                // response arrives gets an empty list.
                raceDialog.setPetRaceList(mPetRaceList);
                raceDialog.show(getSupportFragmentManager(), TAG);
                break;
            case R.id.btn_type: // 宠物类型
                WheelDialog typeDialog = WheelDialog.newInstance("选择宠物类型", typeBtn, mCommonHandler);
                // mPetTypeList is cleared and refilled on every breed pick, so between request and
                // response this dialog gets an empty list.
                typeDialog.setPetTypeList(mPetTypeList);
                typeDialog.show(getSupportFragmentManager(), TAG);
                break;
            case R.id.btn_city: // 所在城市
                WheelDialog cityDialog = WheelDialog.newInstance("选择所在城市", cityBtn, mCommonHandler);
                // mProvinceBeans stays null until the place response succeeds, so the dialog
                // receives null before that.
                cityDialog.setProvinceBeans(mProvinceBeans);
                cityDialog.show(getSupportFragmentManager(), TAG);
                break;
            case R.id.btn_age: // 宠物年龄
                // Age and weight dialogs receive no list from this screen.
                WheelDialog ageDialog = WheelDialog.newInstance("选择年龄", ageBtn, mCommonHandler);
                ageDialog.show(getSupportFragmentManager(), TAG);
                break;
            case R.id.btn_weight: // 宠物体重
                WheelDialog weightDialog = WheelDialog.newInstance("选择体重", weightBtn, mCommonHandler);
                weightDialog.show(getSupportFragmentManager(), TAG);
                break;
            case R.id.btn_food_brands: // 狗粮品牌
                WheelDialog brandsDialog = WheelDialog.newInstance("选择狗粮品牌", foodBrandsBtn, mCommonHandler);
                brandsDialog.setFoodBrands(mDFBrandList);
                brandsDialog.show(getSupportFragmentManager(), TAG);
                break;
            case R.id.btn_action: // 提交
                modifyUserInfo();
                break;
            default:
                break;
        }
    }

    /**
     * 获取用户信息
     */
    private void loadUserInfo() {
        // A POST whose only parameter is the cached userId. On success the response both fills the
        // form and replaces the cached profile.
        String url = RequestUtil.getAbsoluteUrl("userInfo");
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        LogUtils.d(mActivity, "用户详情：" + response);
                        if (StringUtils.isEmpty(response)) {
                            ToastUtils.shortToast(mActivity, R.string.response_exception);
                        } else {
                            Type type = new TypeToken<ResponseBean<UserInfoBean>>() {
                            }.getType();
                            // A null result means the body could not be parsed into ResponseBean,
                            // which is reported the same way as an empty body.
                            ResponseBean<UserInfoBean> userInfoResponse = GsonUtils.jsonToObject(response, type);
                            if (null == userInfoResponse) {
                                ToastUtils.shortToast(mActivity, R.string.response_exception);
                            } else if (StringUtils.equals(userInfoResponse.status, "1")) {
                                UserInfoBean userInfoBean = userInfoResponse.obj;
                                if (userInfoBean != null) {
                                    // setUserInfo runs before the profile is saved. The 1500 ms
                                    // delay in the nickname watcher lets the save finish before
                                    // the watcher compares.
                                    setUserInfo(userInfoBean);
                                    // 保存用户信息到本地
                                    SharedPrefsUtil.getInstance(mActivity).setUserInfo(userInfoBean);
                                }
                            } else {
                                ToastUtils.shortToast(mActivity,
                                        StringUtils.isEmpty(userInfoResponse.describe) ? "获取用户详情失败！" : userInfoResponse.describe);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                showVolleyError(volleyError);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley calls this when it builds the POST body, so userId is read then, not when
                // the request is created.
                Map<String, String> params = new HashMap<>();
                params.put("userid", SharedPrefsUtil.getInstance(mActivity).getString("userId", null));
                return params;
            }
        };
        RequestUtil.loadUserInfo(ModifyInfoActivity.this, stringRequest);
    }

    /**
     * 将用户信息设置到相应地方
     *
     * @param userInfoBean 用户信息
     */
    private void setUserInfo(UserInfoBean userInfoBean) {
        // Fills every form field from the profile; a null bean leaves the form untouched.
        if (userInfoBean != null) {
            // The avatar URL is built from the server base URL and headicon. def_avatar is shown
            // while loading and when the image fails.
            ImageLoaderUtils.getInstance(ModifyInfoActivity.this).displayImage(
                    MediaFileUtils.getImgUrlFromNetwork(RequestUtil.getServerUrl(), userInfoBean.headicon),
                    mCircleImageView,
                    R.drawable.def_avatar, R.drawable.def_avatar, R.drawable.def_avatar);
            // Setting the text fires the nickname TextWatcher, which schedules a comparison with
            // the cached profile.
            nicknameEt.setText(userInfoBean.nickname);

            raceBtn.setText(userInfoBean.breedname);
            // The breed id in the tag is what submit sends as breedid and what the handler uses to
            // decide on dog-only fields.
            raceBtn.setTag(userInfoBean.breedid);
            // Updates the cached breed so a later initData starts from it; mBreedId is not changed
            // here.
            SharedPrefsUtil.getInstance(mActivity).setString("petType", userInfoBean.breedid);

            typeBtn.setText(userInfoBean.pettypename);
            typeBtn.setTag(userInfoBean.pettypeid);

            cityBtn.setText(userInfoBean.cityname);
            cityBtn.setTag(userInfoBean.cityid);

            // A null age leaves the button empty, and for breed "1" submit then refuses with the
            // age prompt.
            ageBtn.setText(null == userInfoBean.age ? "" : String.format(getString(R.string.com_age), userInfoBean.age));

            // Formatted through a string resource; submit strips "kg" from the text before sending
            // the weight.
            weightBtn.setText(null == userInfoBean.weight ? "" : String.format(getString(R.string.com_weight_kg), userInfoBean.weight));

            foodBrandsBtn.setText(userInfoBean.foodbrandname);
            foodBrandsBtn.setTag(userInfoBean.foodbrandid);
        }
    }

    /**
     * 获取宠物种族
     */
    private void loadPetRace() {
        // A GET request, since this StringRequest constructor has no method argument. The breed
        // list is loaded only once, from initData.
        String url = RequestUtil.getAbsoluteUrl("getBreedList");
        StringRequest stringRequest = new StringRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        LogUtils.d(mActivity, "宠物种族：" + response);
                        if (StringUtils.isEmpty(response)) {
                            ToastUtils.shortToast(mActivity, R.string.response_exception);
                        } else {
                            Type type = new TypeToken<ResponseBean<PetRaceBean>>() {
                            }.getType();
                            ResponseBean<PetRaceBean> responseBean = GsonUtils.jsonToObject(response, type);
                            if (null == responseBean) {
                                ToastUtils.shortToast(mActivity, R.string.response_exception);
                            } else if (StringUtils.equals(responseBean.status, "1")) {
                                List<PetRaceBean> list = responseBean.objlist;
                                // Each entry is stored as "id-name", for example id 1 and breed
                                // name X give "1-X". The list is never cleared, so a second load
                                // would append duplicates.
                                for (PetRaceBean petRaceBean : list) {
                                    mPetRaceList.add(petRaceBean.id + "-" + petRaceBean.breedname);
                                }
                            } else {
                                ToastUtils.shortToast(mActivity, responseBean.describe);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                showVolleyError(volleyError);
            }
        });
        RequestUtil.loadPetRace(mActivity, stringRequest);
    }

    /**
     * 获取宠物类型
     */
    private void loadPetType() {
        // Cleared when the request starts, because this runs again on every breed pick; the old
        // breed's types must not mix with the new ones.
        mPetTypeList.clear();
        String url = RequestUtil.getAbsoluteUrl("getPetType");
        // A POST filtered by breedid, so the type list depends on the currently chosen breed.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        LogUtils.d(mActivity, "宠物类型：" + response);
                        if (StringUtils.isEmpty(response)) {
                            ToastUtils.shortToast(mActivity, R.string.response_exception);
                        } else {
                            Type type = new TypeToken<ResponseBean<PetTypeBean>>() {
                            }.getType();
                            ResponseBean<PetTypeBean> responseBean = GsonUtils.jsonToObject(response, type);
                            if (null == responseBean) {
                                ToastUtils.shortToast(mActivity, R.string.response_exception);
                            } else if (StringUtils.equals(responseBean.status, "1")) {
                                List<PetTypeBean> list = responseBean.objlist;
                                for (PetTypeBean petTypeBean : list) {
                                    mPetTypeList.add(petTypeBean.id + "-" + petTypeBean.name);
                                }
                                LogUtils.d(TAG, "mPetTypeList size = " + mPetTypeList.size());
                                // An empty list hides the type row, and submit then omits
                                // pettypeid because it checks the row's visibility.
                                if (mPetTypeList.size() == 0) {
                                    typeRl.setVisibility(View.GONE);
                                } else {
                                    typeRl.setVisibility(View.VISIBLE);
                                }
                            } else {
                                ToastUtils.shortToast(mActivity, responseBean.describe);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showVolleyError(error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // Read when Volley builds the body, so it is the breed id current at send time.
                LogUtils.d(TAG, "mBreedId=" + mBreedId);
                params.put("breedid", mBreedId);
                return params;
            }
        };
        RequestUtil.loadPetType(ModifyInfoActivity.this, stringRequest);
    }

    /**
     * 获取所有的省市数据
     */
    private void loadPlaceDatas() {
        // A GET with no parameters that returns provinces with their cities.
        String url = RequestUtil.getAbsoluteUrl("getPlace");
        StringRequest stringRequest = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LogUtils.d(mActivity, "省市数据：" + response);
                if (StringUtils.isEmpty(response)) {
                    ToastUtils.shortToast(getApplicationContext(), R.string.response_exception);
                } else {
                    Type type = new TypeToken<ResponseBean<ProvinceBean>>() {
                    }.getType();
                    ResponseBean<ProvinceBean> placeResponse = GsonUtils.jsonToObject(response, type);
                    if (null == placeResponse) {
                        ToastUtils.shortToast(mActivity, R.string.response_exception);
                    } else if (StringUtils.equals(placeResponse.status, "1")) {
                        // Replaces the reference instead of filling a list; the city dialog gets
                        // this list only on clicks made after this point.
                        mProvinceBeans = placeResponse.objlist;
                    } else {
                        ToastUtils.shortToast(mActivity, placeResponse.describe);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showVolleyError(error);
            }
        });
        RequestUtil.loadPlaceDatas(ModifyInfoActivity.this, stringRequest);
    }

    /**
     * 获取狗粮品牌
     */
    private void loadDogFoodBrand() {
        // A GET with no parameters. It shares initData's start with the other requests, so its
        // outcome can arrive before or after the user info.
        String url = RequestUtil.getAbsoluteUrl("getfoodBrandList");
        StringRequest stringRequest = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LogUtils.d(mActivity, "狗粮品牌：" + response);
                if (StringUtils.isEmpty(response)) {
                    ToastUtils.shortToast(mActivity, R.string.response_exception);
                } else {
                    Type type = new TypeToken<ResponseBean<DFBrandBean>>() {
                    }.getType();
                    ResponseBean<DFBrandBean> responseBean = GsonUtils.jsonToObject(response, type);
                    if (null == responseBean) {
                        ToastUtils.shortToast(mActivity, R.string.response_exception);
                    } else if (StringUtils.equals(responseBean.status, "1")) {
                        List<DFBrandBean> dfBrandBeanList = responseBean.objlist;
                        for (DFBrandBean dfBrandBean : dfBrandBeanList) {
                            // Entries use the same "id-name" form as the other picker lists and
                            // are appended without clearing.
                            mDFBrandList.add(dfBrandBean.id + "-" + dfBrandBean.name);
                        }
                        // The row stays visible only with at least one brand and breed "1".
                        // Example: mBreedId "2" with five brands gives GONE, and so does "1" with
                        // zero brands.
                        if (mDFBrandList.size() == 0 || !StringUtils.equals("1", mBreedId)) {
                            foodBrandsRl.setVisibility(View.GONE);
                        } else {
                            foodBrandsRl.setVisibility(View.VISIBLE);
                        }
                    } else {
                        ToastUtils.shortToast(mActivity, responseBean.describe);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                showVolleyError(volleyError);
            }
        });
        RequestUtil.loadDogFoodBrand(ModifyInfoActivity.this, stringRequest);
    }

    /**
     * 修改用户信息
     */
    private void modifyUserInfo() {
        // Checks run in a fixed order: nickname, then city, then the dog-only fields. The first
        // failure shows a toast and sends nothing.
        String nickAlias = nicknameEt.getText().toString();
        if (StringUtils.isEmpty(nickAlias)) {
            ToastUtils.shortToast(mActivity, "请输入昵称！");
        } else {
            String race = raceBtn.getText().toString();
            // Stays null when the breed button has no text; breedid is then sent as an empty
            // string.
            String raceId = null;
            if (!StringUtils.isEmpty(race)) {   // 宠物种族
                // A breed text is assumed to come with an id in the tag, set either by setUserInfo
                // or by the picker.
                raceId = raceBtn.getTag().toString();
            }
            String cityName = cityBtn.getText().toString();
            if (StringUtils.isEmpty(cityName)) {  // 所在地
                ToastUtils.shortToast(mActivity, "请选择所在城市！");
            } else {
                String age = ageBtn.getText().toString();
                // Only breed id "1" requires age, weight and food brand. For other breeds these
                // fields may be empty.
                if (!StringUtils.isEmpty(raceId)) {
                    if (StringUtils.equals("1", raceId)) {
                        // 狗狗必须有某些属性
                        if (StringUtils.isEmpty(age)) {
                            ToastUtils.shortToast(mActivity, "请选择年龄！");
                            // Returning here skips building the request entirely.
                            return;
                        }
                        String weight = weightBtn.getText().toString();
                        if (StringUtils.isEmpty(weight)) {
                            ToastUtils.shortToast(mActivity, "请选择体重！");
                            return;
                        }
                        String foodBrands = foodBrandsBtn.getText().toString();
                        if (StringUtils.isEmpty(foodBrands)) {
                            ToastUtils.shortToast(mActivity, "请选择狗粮品牌！");
                            return;
                        }
                    }
                }

                String url = RequestUtil.getAbsoluteUrl("modifyUserInfo");
                Map<String, String> params = new HashMap<>();
                // userid comes from the cached preference, like the loadUserInfo request.
                params.put("userid", SharedPrefsUtil.getInstance(mActivity).getString("userId", null));
                params.put("nickname", nickAlias); // 昵称
                // When the text equals the last entry of pet_age_array, the fixed value "17" is
                // sent. Otherwise "月" is stripped, so "3月" is sent as "3". Text without "月" that
                // is not the last entry adds no age parameter.
                String[] ageArray = getResources().getStringArray(R.array.pet_age_array);
                if (StringUtils.equals(ageArray[ageArray.length - 1], age)) {
                    params.put("age", "17");
                } else {
                    if (age.contains("月")) {
                        params.put("age", age.replace("月", ""));
                    }
                }
                // Empty unless an upload reported success through the handler, so an unchanged
                // avatar is sent as an empty headicon.
                params.put("headicon", avatarName); // 头像

                String weight = weightBtn.getText().toString();
                // Strips the unit from the text, so "12kg" is sent as "12". An empty weight is
                // sent as an empty string.
                if (weight.contains("kg")) {
                    weight = weight.replace("kg", "");
                }
                // 体重
                params.put("weight", weight);
                // pettypeid is sent only when the button holds an id in its tag and its row is not
                // GONE.
                if (null != typeBtn && null != typeBtn.getTag() && View.GONE != typeRl.getVisibility()) {
                    params.put("pettypeid", typeBtn.getTag().toString() + ""); // 宠物类型
                }
                // The city text was checked as non-empty above, and its tag carries the id sent
                // here.
                params.put("cityid", cityBtn.getTag().toString()); // 所在城市
                params.put("breedid", null == raceId ? "" : raceId); // 宠物种族(品类)

                // foodbrandid follows the same rule: an id in the tag and a row that is not GONE.
                if (null != foodBrandsBtn && null != foodBrandsBtn.getTag() && View.GONE != foodBrandsRl.getVisibility()) {
                    params.put("foodbrandid", foodBrandsBtn.getTag().toString()); // 品牌
                }
                // "1" only if the last nickname check found a difference from the cached profile.
                params.put("isnickname", nicknameTag);
                // Sends the params map as a POST and expects a JSON object back.
                CusJsonObjRequest jsonObjRequest = new CusJsonObjRequest(Request.Method.POST, url, params,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                LogUtils.d(mActivity, "修改用户信息：" + response);
                                // A null or empty JSON object is treated as a malformed response.
                                if (response == null || response.length() == 0) {
                                    ToastUtils.shortToast(mActivity, R.string.response_exception);
                                } else {
                                    // On status "1" the button is hidden, the caller gets
                                    // RESULT_OK and the screen closes. On any other status the
                                    // screen stays open so the user can retry.
                                    if (StringUtils.equals(response.optString("status"), "1")) {
                                        actionBtn.setVisibility(View.GONE);
                                        // 设置为成功
                                        setResult(RESULT_OK);
                                        finish();
                                    } else {
                                        ToastUtils.shortToast(mActivity,
                                                StringUtils.isEmpty(response.optString("describe")) ? "获取用户详情失败！" : response.optString("describe"));
                                    }
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        showVolleyError(volleyError);
                    }
                });
                RequestUtil.modifyUserInfo(mActivity, jsonObjRequest);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for both the selector and the crop.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_IMAGE:    // 上传头像的返回结果
                    // Only the first path is used, matching the selector's limit of one image.
                    List<String> imgPathList = data.getStringArrayListExtra("select_result");
                    LogUtils.d(this, "图片路径：" + imgPathList.get(0));
                    String currentImgPath = imgPathList.get(0);
                    LogUtils.d(mActivity, "currentImgPath=" + currentImgPath);
                    // The picked image is cropped to a 1:1 aspect with a 320 by 320 output. The
                    // crop result comes back under request code ImageMenu.REQUEST_CODE_CROP below.
                    mImageMenu.cropPictures(mActivity,
                            Uri.fromFile(new File(currentImgPath)), 1, 1, 320, 320);
                    break;
                // Uploads the bytes of the cropped file, and the result arrives through
                // mCommonHandler as UPLOAD_SUCCESS or UPLOAD_FAILURE. The preview is shown from the
                // local file at once, before the upload finishes.
                case ImageMenu.REQUEST_CODE_CROP:    // 裁剪图片返回后
                    LogUtils.d(mActivity, "裁剪图片mCropPhotoFile=" + mImageMenu.mCropPhotoFile);
                    // If the crop produced no file, nothing is uploaded and the preview stays as
                    // it was.
                    if (mImageMenu.mCropPhotoFile.exists()) {
                        byte[] bytes = FileUtils.getByteArrayByFilePath(mImageMenu.mCropPhotoFile.getAbsolutePath());
                        // 上传头像
                        FileUploadUtil.getInstance().initAndUploadFile(mActivity,
                                0, bytes, null, null, mCommonHandler, true);
                        // The preview is loaded from the local cropped file, so it changes even if
                        // the upload later fails.
                        ImageLoaderUtils.getInstance(mActivity).displayImage(
                                MediaFileUtils.getImgUriFromSDCard(mImageMenu.mCropPhotoFile.getAbsolutePath()), mCircleImageView);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Receives picker and upload results on the main thread. The activity is held weakly and
     * checked for null before any message is handled.
     */
    private class CommonHandler extends Handler {
        private WeakReference<ModifyInfoActivity> mActReference;

        public CommonHandler(ModifyInfoActivity activity) {
            mActReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Null once the activity has been collected, and the message is then dropped.
            ModifyInfoActivity activity = mActReference.get();
            if (activity != null) {
                UserInfoBean userInfo = SharedPrefsUtil.getInstance(activity).getUserInfo();
                // No cached profile (e.g. its request failed): every choice counts as a change.
                if (userInfo == null) {
                    userInfo = new UserInfoBean();
                }
                switch (msg.what) {
                    case FileUploadUtil.UPLOAD_SUCCESS: // 上传图片成功
                        // The uploaded file name becomes avatarName and is sent as headicon on the
                        // next submit.
                        activity.avatarName = (String) msg.obj;
                        activity.actionBtn.setVisibility(View.VISIBLE);
                        LogUtils.d(activity, "图片上传成功！");
                        break;
                    // On failure avatarName keeps its earlier value and the submit button is not
                    // shown.
                    case FileUploadUtil.UPLOAD_FAILURE: // 上传图片失败
                        LogUtils.d(activity, "图片上传失败！");
                        break;
                    case WheelDialog.CHOOSE_SUCCESS: // 选择成功，若内容不等于之前的值，则提交按钮可见
                        // msg.obj is the button the dialog was opened with. Its text is read here
                        // as the chosen display value and compared with the cached profile field.
                        String returnValue = ((Button) msg.obj).getText().toString();
                        if (msg.obj == activity.raceBtn) {
                            LogUtils.d(activity, "宠物种族选择成功！！！");
                            if (!StringUtils.equals(returnValue, userInfo.breedname)) {
                                // The cached breed is updated only when the name differs from the
                                // profile, but mBreedId below is updated on every pick.
                                SharedPrefsUtil.getInstance(activity).setString("petType", activity.raceBtn.getTag().toString());
                                activity.actionBtn.setVisibility(View.VISIBLE);
                            }
                            mBreedId = activity.raceBtn.getTag().toString();
                            // Refetches pet types for the newly picked breed; loadPetType clears
                            // the old list first.
                            loadPetType();
                            // Only the breed id decides the brand row here; the brand list's size
                            // is checked only when the brand response arrives.
                            if (StringUtils.equals("1", activity.raceBtn.getTag().toString())) { // 狗狗
                                activity.foodBrandsRl.setVisibility(View.VISIBLE);
                            } else {
                                activity.foodBrandsRl.setVisibility(View.GONE);
                            }
                        } else if (msg.obj == activity.typeBtn) {
                            LogUtils.d(activity, "宠物类型选择成功！！！");
                            // Each branch below shows the submit button only when the picked text
                            // differs from the matching cached field. A pick that restores the
                            // cached value does not hide the button again.
                            if (!StringUtils.equals(returnValue, userInfo.pettypename)) {
                                activity.actionBtn.setVisibility(View.VISIBLE);
                            }
                        } else if (msg.obj == activity.cityBtn) {
                            LogUtils.d(activity, "城市选择成功！！！");
                            if (!StringUtils.equals(returnValue, userInfo.cityname)) {
                                activity.actionBtn.setVisibility(View.VISIBLE);
                            }
                        } else if (msg.obj == activity.ageBtn) {
                            LogUtils.d(activity, "年龄选择成功！！！");
                            // Compares the button text with the cached age string as they are,
                            // without the formatting that setUserInfo applied.
                            if (!StringUtils.equals(returnValue, userInfo.age)) {
                                activity.actionBtn.setVisibility(View.VISIBLE);
                            }
                        } else if (msg.obj == activity.weightBtn) {
                            LogUtils.d(activity, "体重选择成功！！！");
                            if (!StringUtils.equals(returnValue, userInfo.weight)) {
                                activity.actionBtn.setVisibility(View.VISIBLE);
                            }
                        } else if (msg.obj == activity.foodBrandsBtn) {
                            LogUtils.d(activity, "狗粮品牌选择成功！！！");
                            if (!StringUtils.equals(returnValue, userInfo.foodbrandname)) {
                                activity.actionBtn.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    }
}
