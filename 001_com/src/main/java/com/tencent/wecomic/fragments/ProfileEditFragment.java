/*
 * Lets the signed-in user view and edit their profile (avatar, nickname, gender and birthday) and
 * sends only the changed fields to the server. On view creation, bindUserInfo fills the widgets
 * from the app's current user and wires the click handlers. Gender is picked from a context menu
 * and birthday from a date picker. The avatar comes from a content chooser followed by a square
 * crop, whose decoded bitmap is kept in pickedBitmap. The fields gender, the birth parts,
 * pickedBitmap and avatarChanged hold the pending edits; saving compares them with the current
 * profile, runs the upload and update in a background task, and onPostResult then shows a toast
 * and leaves the page.
 */
package com.tencent.wecomic.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.R;
import com.tencent.wecomic.UserProfile;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.WeComicsCropImageActivity;
import com.tencent.wecomic.base.BackgroundTaskFragment;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.base.ConfirmDialogFragment;
import com.tencent.wecomic.comic.data.ServerResponse;
import com.tencent.wecomic.imgloader.GlideBitmapLoadingListener;
import com.tencent.wecomic.imgloader.GlideImageLoader;
import com.tencent.wecomic.imgloader.utils.DecodeUtils;
import com.tencent.wecomic.thirdparty.BeaconWrapper;
import com.tencent.wecomic.thirdparty.FacebookAnalyticsWrapper;
import com.tencent.wecomic.util2.MediaUtils;
import com.tencent.wecomic.util2.PictureUploader;
import com.theartofdev.edmodo.cropper.CropImage;

import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;

import java.util.HashMap;
import java.util.Locale;

public class ProfileEditFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Request codes matched in onActivityResult. builder.start for the crop is given no code, so
     * the crop result is recognised only if REQ_CROP_AVATAR equals the code the crop library uses.
     */
    private static final int REQ_PICK_AVATAR = 199;
    private static final int REQ_CROP_AVATAR = 203;

    private ImageView avatarView;
    private ImageView shadeView;
    private TextView changeAvatarView;
    private TextView userIdView;
    private TextView usernameView;
    private EditText nicknameEdit;
    private TextView genderView;
    private TextView birthdayView;
    private View saveButton;

    /**
     * Pending gender: 0 is secret, 1 male and 2 female, as set by the menu handler and labelled in
     * bindUserInfo. It is compared with profile.gender to detect a change.
     */
    private int gender = 0;

    /**
     * Last chosen birth date, with the month 0-based as the date picker delivers it. A value of -1
     * means unknown, which makes the birthday click open the picker at 2000-01-01.
     */
    private int birthYear = -1;
    private int birthMonth = -1;
    private int birthDay = -1;

    /**
     * Cropped avatar, decoded with a 256x256 request size. The old one is recycled on each new
     * crop, and this one is uploaded on save when avatarChanged is true.
     */
    private Bitmap pickedBitmap;
    /**
     * Filled by the background save task from the upload result. A null or empty value while
     * avatarChanged is true aborts the save.
     */
    private String newAvatarUrl;
    private boolean avatarChanged;
    /**
     * Set when the server returned an error code above 1000 and its message was already toasted,
     * so onPostResult skips the generic error toast.
     */
    private boolean saveFailed;
    /**
     * Read from the _prev_page argument. 1 makes exitPage navigate back; any other value,
     * including 0 when there are no arguments, finishes the activity.
     */
    private int prevPage;

    @Override
    protected void onFindViews(View root) {
        avatarView = root.findViewById(R.id.iv_avatar);
        shadeView = root.findViewById(R.id.shade);
        changeAvatarView = root.findViewById(R.id.tv_change_avatar);
        userIdView = root.findViewById(R.id.tv_id);
        usernameView = root.findViewById(R.id.tv_username);
        nicknameEdit = root.findViewById(R.id.et_nickname);
        genderView = root.findViewById(R.id.tv_gender);
        birthdayView = root.findViewById(R.id.tv_birthday);
        saveButton = root.findViewById(R.id.tv_save);
        // Every view has to be found before binding, because bindUserInfo touches each of them.
        bindUserInfo();
    }

    /**
     * Shared by the three gender items that bindUserInfo adds. Item id 0 maps to gender 1, id 1 to
     * gender 2, and any other id to 0. Each branch logs the same click event before updating the
     * field and the label.
     */
    private MenuItem.OnMenuItemClickListener genderMenuListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            int itemId = item.getItemId();
            if (itemId == 0) {
                HashMap<String, String> params = new HashMap<>();
                params.put("page_id", getPageName());
                params.put("data_type", "button");
                params.put("mod_id", "10100004");
                BeaconWrapper.trackEventWithParams("OnClick", params);
                gender = 1;
                genderView.setText(R.string.male);
            } else if (itemId == 1) {
                HashMap<String, String> params = new HashMap<>();
                params.put("page_id", getPageName());
                params.put("data_type", "button");
                params.put("mod_id", "10100004");
                BeaconWrapper.trackEventWithParams("OnClick", params);
                gender = 2;
                genderView.setText(R.string.female);
            } else {
                HashMap<String, String> params = new HashMap<>();
                params.put("page_id", getPageName());
                params.put("data_type", "button");
                params.put("mod_id", "10100004");
                BeaconWrapper.trackEventWithParams("OnClick", params);
                gender = 0;
                genderView.setText(R.string.gender_secrey);
            }
            // Returning false does not consume the click, so the framework's usual menu item
            // handling still runs.
            return false;
        }
    };

    /**
     * Fills the widgets from the current user. With no user, all handlers are cleared and
     * placeholder text is shown, so nothing can be edited or saved.
     */
    private void bindUserInfo() {
        UserProfile profile = WeComicsApp.getInstance().getCurrentUser();
        if (profile != null) {
            avatarView.setOnClickListener(this);
            changeAvatarView.setOnClickListener(this);
            nicknameEdit.setOnClickListener(this);
            genderView.setOnClickListener(this);
            // The gender menu is rebuilt each time it opens; onClick is what shows it.
            genderView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    MenuItem item;
                    item = menu.add(0, 0, 0, getStringSafe(R.string.male));
                    item.setOnMenuItemClickListener(genderMenuListener);
                    item = menu.add(0, 1, 0, getStringSafe(R.string.female));
                    item.setOnMenuItemClickListener(genderMenuListener);
                    item = menu.add(0, 2, 0, getStringSafe(R.string.gender_secrey));
                    item.setOnMenuItemClickListener(genderMenuListener);
                }
            });
            birthdayView.setOnClickListener(this);
            saveButton.setOnClickListener(this);

            // Loads the stored avatar URL with the default drawable as placeholder. The success
            // callback also sets the bitmap on the view directly.
            GlideImageLoader.loadWithSource(avatarView, profile.avatar, R.drawable.ic_default_avatar, new GlideBitmapLoadingListener.SimpleGlideBitmapLoadingListener() {
                @Override
                public void onSuccess(Bitmap bitmap) {
                    super.onSuccess(bitmap);
                    avatarView.setImageBitmap(bitmap);
                }
            });
            // Then decides whether the avatar frame overlay is shown and shifts the change label
            // to match.
            loadAvatar(profile);

            userIdView.setText(String.valueOf(profile.userId));
            usernameView.setText(profile.username);

            // 2: Facebook account, 4: Google account
            if (profile.authType == 2) {
                // setCompoundDrawables uses the drawable's bounds, so the icon is sized to its
                // intrinsic dimensions before being placed at the end of the username.
                Drawable facebookIcon = getDrawable(R.drawable.ic_facebook3);
                facebookIcon.setBounds(0, 0, facebookIcon.getIntrinsicWidth(), facebookIcon.getIntrinsicHeight());
                usernameView.setCompoundDrawablePadding(getDimension(R.dimen.dimen_4dp));
                usernameView.setCompoundDrawables(null, null, facebookIcon, null);
            } else if (profile.authType == 4) {
                Drawable googleIcon = getDrawable(R.drawable.ic_google3);
                googleIcon.setBounds(0, 0, googleIcon.getIntrinsicWidth(), googleIcon.getIntrinsicHeight());
                usernameView.setCompoundDrawablePadding(getDimension(R.dimen.dimen_4dp));
                usernameView.setCompoundDrawables(null, null, googleIcon, null);
            }
            nicknameEdit.append(profile.nickname);

            // A null or empty birthday shows the placeholder string, and saveProfile refuses to
            // save while that placeholder is displayed.
            if (profile.birthday != null && profile.birthday.length() > 0) {
                birthdayView.setText(profile.birthday);
            } else {
                birthdayView.setText(R.string.birthday_not_written);
            }

            // Seeds the picker's start date. When getBirthdayParts returns null, the three fields
            // stay at -1.
            int[] birthParts = profile.getBirthdayParts();
            if (birthParts != null) {
                birthYear = birthParts[0];
                birthMonth = birthParts[1];
                birthDay = birthParts[2];
            }

            // A gender other than 1 or 2 is labelled as secret but kept as is in the field. It
            // therefore still counts as unchanged until the user picks from the menu.
            gender = profile.gender;
            if (gender == 2) {
                genderView.setText(R.string.female);
            } else if (gender == 1) {
                genderView.setText(R.string.male);
            } else {
                genderView.setText(R.string.gender_secrey);
            }
        } else {
            avatarView.setOnClickListener(null);
            changeAvatarView.setOnClickListener(null);
            nicknameEdit.setOnClickListener(null);
            genderView.setOnClickListener(null);
            birthdayView.setOnClickListener(null);
            saveButton.setOnClickListener(null);
            avatarView.setImageResource(R.drawable.ic_default_avatar);
            userIdView.setText("0");
            usernameView.setText("--");
            nicknameEdit.setText("--");
            genderView.setText("--");
            birthdayView.setText("--");
        }
    }

    /**
     * The back icon shows with no user or when perfectProfileState is 2. State 1 hides it,
     * matching onNavBack, which swallows back presses in that state.
     */
    @Override
    protected boolean showBackIcon() {
        UserProfile user = WeComicsApp.getInstance().getCurrentUser();
        return user == null || user.perfectProfileState == 2;
    }

    /**
     * Returning true consumes the back action, so the page stays open.
     */
    @Override
    public boolean onNavBack(boolean inHome) {
        UserProfile user = WeComicsApp.getInstance().getCurrentUser();
        // The profile must be completed before leaving
        if (user != null && user.perfectProfileState == 1) {
            return true;
        }
        // With unsaved edits, back is held and a dialog offers to leave. Only the right button has
        // a callback: it deregisters from the back watch list and then navigates back.
        if (hasChanges()) {
            ConfirmDialogFragment dialog = new ConfirmDialogFragment();
            dialog.setTitleResId(R.string.dlg_title_profile_not_saved);
            dialog.setLeftButtonText(R.string.cancel);
            dialog.setRightButtonText(R.string.dlg_btn_exit_anyway);
            dialog.setMessage(getStringSafe(R.string.dlg_content_profile_not_saved));
            dialog.setCallback(new ConfirmDialogFragment.DialogCallback() {
                @Override
                public void onRightButtonClick() {
                    removeFromNavBackWatchList();
                    performNavBack();
                }
            });
            dialog.show(getFragmentManager(), "WDF");
            return true;
        }
        return super.onNavBack(inHome);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.f_complete_profile;
    }

    /**
     * prevPage stays 0 when the fragment has no arguments. The analytics event is logged on every
     * creation of this fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            prevPage = args.getInt("_prev_page");
        }
        FacebookAnalyticsWrapper.logEvent(mBaseActivity, "Complete Registration");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The title follows the same perfectProfileState check as onNavBack: state 1 shows the
     * complete-profile title, and everything else shows the plain profile title.
     */
    @Override
    protected int getTitleResourceID() {
        UserProfile user = WeComicsApp.getInstance().getCurrentUser();
        if (user != null && user.perfectProfileState == 1) {
            return R.string.title_complete_profile;
        }
        return R.string.title_user_profile;
    }

    /**
     * Handles the two-step avatar flow. A picked content URI is sent on to the square crop screen,
     * and the crop result is decoded, shown and kept for upload. Cancelled results, or a result
     * with no URI, leave the current avatar untouched.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_PICK_AVATAR) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                Uri uri = data.getData();
                if (uri != null) {
                    // Fixing a 1:1 aspect ratio keeps the cropped avatar square.
                    CropImage.ActivityBuilder builder = CropImage.activity(uri);
                    builder.setFixAspectRatio(true);
                    builder.setAspectRatio(1, 1);
                    builder.start(mBaseActivity, this, WeComicsCropImageActivity.class);
                }
            }
        } else if (requestCode == REQ_CROP_AVATAR) {
            if (resultCode == Activity.RESULT_OK) {
                CropImage.ActivityResult result = data.getParcelableExtra("CROP_IMAGE_EXTRA_RESULT");
                if (result != null) {
                    Uri outputUri = result.getUri();
                    if (outputUri != null) {
                        // The single-slot array lets the decode helper report an exception
                        // alongside its return value. The exception is logged as an event, but a
                        // bitmap that was still returned is used anyway.
                        Exception[] exception = new Exception[1];
                        Bitmap bitmap = DecodeUtils.decodeSampledBitmapFromUri(mBaseActivity, mBaseActivity.getContentResolver(), outputUri, 256, 256, exception);
                        if (exception[0] != null) {
                            HashMap<String, String> map = new HashMap<>();
                            map.put("source", "UserSetAvatar");
                            map.put("exception:class", exception[0].getClass().getName());
                            String msg = exception[0].getMessage();
                            map.put("exception:msg", msg == null ? "" : msg);
                            BeaconWrapper.trackEventWithParams("10059", map);
                        }

                        if (bitmap != null) {
                            Glide.with(getContext())
                                .load(bitmap)
                                .into(avatarView);
                            // The previous crop is recycled before being replaced, so only one
                            // picked bitmap is held at a time.
                            if (pickedBitmap != null && !pickedBitmap.isRecycled()) {
                                pickedBitmap.recycle();
                                pickedBitmap = null;
                            }
                            pickedBitmap = bitmap;
                            // This flag alone marks the avatar as edited; hasChanges and
                            // saveProfile both read it.
                            avatarChanged = true;
                        } else {
                            logE("Bitmap is null");
                        }
                    } else {
                        logE("Output uri is null");
                    }
                }
            }
        }
    }

    /**
     * Opens a chooser for any image type. If starting it throws, the exception is only printed and
     * the tap has no visible effect.
     */
    private void pickAvatar() {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            Intent destIntent = Intent.createChooser(intent, "Go");
            startActivityForResult(destIntent, REQ_PICK_AVATAR);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same change rules as saveProfile, so leaving with no edits skips the confirm
     * dialog. With no current user it reports no changes.
     */
    private boolean hasChanges() {
        String newNickname = nicknameEdit.getText().toString().trim();
        String newBirth = birthdayView.getText().toString().trim();
        UserProfile profile = WeComicsApp.getInstance().getCurrentUser();
        if (profile == null) {
            return false;
        }
        boolean nicknameChanged = !newNickname.equals(profile.nickname);
        boolean genderChanged = gender != profile.gender;
        boolean birthdayChanged = newBirth.length() > 0 && !newBirth.equals(profile.birthday);
        return nicknameChanged || genderChanged || birthdayChanged || avatarChanged;
    }

    /**
     * Receives the Boolean returned by the save task's run. True shows a success toast and leaves
     * the page; false shows the generic error only when saveFailed says no server message was
     * already shown.
     */
    @Override
    public void onPostResult(int taskId, String taskTag, Object result) {
        boolean success = (Boolean) result;
        if (success) {
            showToast(R.string.profile_updated);
            exitPage();
        } else if (!saveFailed) {
            showToast(R.string.common_request_error);
        }
    }

    /**
     * Validates the inputs and diffs them against the current profile. It either leaves at once
     * when nothing changed, or starts a background task that uploads the avatar if needed and
     * posts only the changed fields.
     */
    private void saveProfile() {
        if (nicknameEdit == null || birthdayView == null || nicknameEdit.getText() == null
                || birthdayView.getText() == null) {
            return;
        }

        final String nickname = nicknameEdit.getText().toString().trim();
        if (nickname.length() == 0) {
            showToast(R.string.nickname_must_not_be_empty);
            return;
        }

        final String birthday = birthdayView.getText().toString().trim();
        // The birthday label holds either a date or the placeholder text, so matching the
        // placeholder means no birthday was ever chosen.
        if (birthday.equals(getStringSafe(R.string.birthday_not_written))) {
            showToast(R.string.birthday_must_not_be_empty);
            return;
        }

        // Reset before each attempt so a server error from an earlier save does not suppress the
        // generic toast this time.
        saveFailed = false;

        final UserProfile profile = WeComicsApp.getInstance().getCurrentUser();
        final boolean nicknameChanged = !nickname.equals(profile.nickname);
        final boolean genderChanged = gender != profile.gender;
        // An empty birthday never counts as a change. For example, a label of 1999-05-01 against a
        // stored null birthday counts as changed.
        final boolean birthdayChanged = birthday.length() > 0 && !birthday.equals(profile.birthday);
        // With no differences there is nothing to send, so the page exits just as a successful
        // save would.
        if (!nicknameChanged && !genderChanged && !birthdayChanged && !avatarChanged) {
            exitPage();
            return;
        }

        BackgroundTaskFragment task = new BackgroundTaskFragment();
        task.setUseContainerLayout(true);
        task.setAddToContent(true);
        task.setRegisterBackListener(false);
        task.setTask(new BackgroundTaskFragment.BackgroundTaskBody() {
            @Override
            public Object run() {
                // Runs in the background task. The picked bitmap is uploaded as a one-element
                // array, and its first URL is kept only when the upload result code is 2.
                if (avatarChanged) {
                    Bitmap[] images = new Bitmap[] {pickedBitmap};
                    PictureUploader.UploadResult result = PictureUploader.uploadPictures(images);
                    if (result.code == 2) {
                        newAvatarUrl = result.urls[0];
                    }
                }
                if (avatarChanged && (newAvatarUrl == null || newAvatarUrl.length() == 0)) {
                    showToast(R.string.upload_avatar_image_failed);
                    return false;
                }

                // Only changed fields go into the request. For instance, editing just the gender
                // sends a single gender parameter.
                RequestBuilder builder = new RequestBuilder();
                builder.setUrl("v1/User/update");
                builder.setMethod("POST");
                builder.setHeaders(CommonHeaders.getInstance());
                HashMap<String, Object> params = new HashMap<>();
                if (nicknameChanged) {
                    params.put("nickname", nickname);
                }
                if (genderChanged) {
                    params.put("gender", gender);
                }
                if (avatarChanged) {
                    params.put("avatar", newAvatarUrl);
                }
                if (birthdayChanged) {
                    params.put("birthday", birthday);
                }
                builder.setParams(params);

                HttpCall httpCall = builder.build();
                // execute2 returns a response that the parser turns into an object. Only a String
                // body is examined; any other result falls through to false.
                ResponseParser parser = new ResponseParser(httpCall.execute2());
                Object result = parser.parse();
                if (result instanceof String) {
                    String body = (String) result;
                    logI("Resp(v1/User/update) = " + body);
                    ServerResponse resp = ServerResponse.fromJson2(body, ServerResponse.class);
                    if (resp != null) {
                        // An errorCode of 2 is treated as success. A copy of the current user
                        // receives the changed fields and is handed to the account manager, and
                        // each changed field logs its own event.
                        if (resp.errorCode == 2) {
                            UserProfile newProfile = WeComicsApp.getInstance().getCurrentUser().copy();
                            if (nicknameChanged) {
                                newProfile.nickname = nickname;
                                BeaconWrapper.trackEventNoParams("10012");
                            }
                            if (genderChanged) {
                                newProfile.gender = gender;
                                BeaconWrapper.trackEventNoParams("10013");
                            }
                            if (birthdayChanged) {
                                newProfile.birthday = birthday;
                                BeaconWrapper.trackEventNoParams("10014");
                            }
                            if (avatarChanged) {
                                newProfile.avatar = newAvatarUrl;
                                BeaconWrapper.trackEventNoParams("10011");
                            }
                            WeComicsApp.getInstance().getAccountManager().refreshUserInfo(newProfile);
                            return true;
                        } else {
                            // Codes above 1000 come with a message that is shown directly. Other
                            // codes, and bodies that fail to parse, end in false and the generic
                            // toast.
                            if (resp.errorCode > 1000) {
                                showToast(resp.message);
                                saveFailed = true;
                            }
                        }
                    }
                }
                return false;
            }
        });
        // Starts the task with this fragment as the result target, so its return value arrives in
        // onPostResult.
        task.execBackgroundTask3(this, null, 0);
    }

    /**
     * Most branches log a click event with page_id from getPageName and a per-control mod_id
     * before acting. The nickname branch only logs, since the field edits itself.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.iv_avatar:
        case R.id.tv_change_avatar: {
            HashMap<String, String> params = new HashMap<>();
            params.put("page_id", getPageName());
            params.put("data_type", "button");
            params.put("mod_id", "10100002");
            BeaconWrapper.trackEventWithParams("OnClick", params);
            pickAvatar();
        }
            break;
        case R.id.et_nickname: {
            HashMap<String, String> params = new HashMap<>();
            params.put("page_id", getPageName());
            params.put("data_type", "button");
            params.put("mod_id", "10100003");
            BeaconWrapper.trackEventWithParams("OnClick", params);
        }
            break;
        case R.id.tv_gender: {
            // From API 24 the menu is anchored at the view's bottom-left corner, at (0, height).
            // Older versions use the default position.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                v.showContextMenu(0,v.getHeight());
            } else {
                v.showContextMenu();
            }
        }
            break;
        case R.id.tv_birthday: {
            HashMap<String, String> params = new HashMap<>();
            params.put("page_id", getPageName());
            params.put("data_type", "button");
            params.put("mod_id", "10100005");
            BeaconWrapper.trackEventWithParams("OnClick", params);

            FragmentManager fragmentManager = getFragmentManager();
            DatePickerFragment picker = new DatePickerFragment();
            picker.setDateSetListener(new DatePickerFragment.DateSetListener() {
                @Override
                public void onDateSet(int year, int month, int day) {
                    birthYear = year;
                    birthMonth = month;
                    birthDay = day;
                    String birthdayText = String.format(Locale.US, "%04d-%02d-%02d", birthYear, birthMonth + 1, birthDay);
                    birthdayView.setText(birthdayText);
                }
            });
            Bundle args = new Bundle();
            // Reopens at the last chosen or stored date when all three parts look valid; otherwise
            // it starts at 2000-01-01.
            if (birthYear > 0 && birthMonth >= 0 && birthDay > 0) {
                args.putInt("_init_year", birthYear);
                args.putInt("_init_month", birthMonth);
                args.putInt("_init_day", birthDay);
            } else {
                args.putInt("_init_year", 2000);
                args.putInt("_init_month", 0);
                args.putInt("_init_day", 1);
            }
            picker.setArguments(args);
            picker.show(fragmentManager, "DPF");
        }
            break;
        case R.id.tv_save: {
            HashMap<String, String> params = new HashMap<>();
            params.put("page_id", getPageName());
            params.put("data_type", "button");
            params.put("mod_id", "10100006");
            BeaconWrapper.trackEventWithParams("OnClick", params);
            saveProfile();

            // This event is logged after saveProfile returns, so it fires on every tap, even when
            // validation stopped the save.
            BeaconWrapper.trackEventNoParams("10015");
        }
            break;
        }
    }

    /**
     * Chooses how to leave based on prevPage from the arguments. This is used after a successful
     * save and when nothing changed.
     */
    private void exitPage() {
        if (prevPage == 1) {
            performNavBack();
        } else {
            finishActivityWithDelay();
        }
    }

    /**
     * A frame is shown only when the profile has a non-empty frame URL that has not expired. The
     * expiry is in seconds and is scaled by 1000 to compare with the current millis; for example,
     * 100 becomes 100000 ms.
     */
    private void loadAvatar(UserProfile profile) {
        boolean hasAvattarFrame = false;
        // The frame is shown unless its expiry time (in seconds) has passed; 0 means no expiry
        if (profile != null && !TextUtils.isEmpty(profile.avatarFrame)) {
            if (profile.avatarFrameExpire == 0
                    || System.currentTimeMillis() < profile.avatarFrameExpire * 1000) {
                hasAvattarFrame = true;
            }
        }
        // With a frame, the overlay is loaded and the change label gets no top margin. Without
        // one, the overlay is hidden and an 11dp margin is applied.
        if (hasAvattarFrame) {
            shadeView.setVisibility(View.VISIBLE);
            MediaUtils.loadSquareImage(avatarView, profile.avatarFrame, shadeView);
            MediaUtils.setTopMargin(changeAvatarView, 0);
        } else {
            shadeView.setVisibility(View.GONE);
            MediaUtils.setTopMargin(changeAvatarView, WeComicsApp.getInstance().getResources().getDimensionPixelSize(R.dimen.dimen_11dp));
        }
    }

    /**
     * Name used for page enter and leave tracking. It differs from getPageName, which supplies the
     * page_id in every click event here.
     */
    @Override
    public String getEnterOrLeavePageName() {
        return "MyProfilePage";
    }

    @Override
    public String getPageName() {
        return "MePage";
    }
}
