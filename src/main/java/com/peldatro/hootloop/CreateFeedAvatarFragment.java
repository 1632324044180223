/*
 * Lets the user pick an avatar image for a feed item, either from a content picker or a new camera
 * shot, shows it in a thumbnail, and hands the item back to the host activity. The host passes a
 * CreateFeedItem under the "feed" argument and receives the result through OnFeedAvatarListener,
 * as an add with the item or as a cancel. The button handlers start the picker or the camera, and
 * onActivityResult turns each result into picturePath and previews it. picturePath holds the newly
 * chosen image across these round trips and configuration changes. tempPicPath is set by
 * createPicFile before the camera starts and is the fallback when the camera result carries no
 * Uri. Add writes picturePath into the item only when it is non-empty, and cancel warns only when
 * a new image would be lost.
 */
package com.peldatro.hootloop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.priteno.R;
import com.priteno.helpers.FileHelper;

import java.io.File;
import java.io.IOException;

public class CreateFeedAvatarFragment extends Fragment implements View.OnClickListener{

    //ui
    private TextView addBtn, cancelBtn, titleView, choosePicBtn;
    private RelativeLayout takePicBtn;
    private View uIView;
    private ImageView thumbView;
    /**
     * Target size handed to getRoundBitmap when a picked image has no file path and is decoded
     * straight from its Uri.
     */
    private static final int REQUIRED_SIZE=400;

    //avatar info
    private String picturePath = "", tempPicPath = "";
    /**
     * Starts empty and is replaced by the "feed" argument in onCreateView, so the checks on its
     * title and image there assume the host supplies an item with non-null strings.
     */
    private CreateFeedItem feedItem = new CreateFeedItem();

    //camera & options
    private static final int CAM_IMAGE = 8988,
            PICK_IMAGE = 9899;

    /**
     * Assigned in onAttach; if the activity does not implement the interface, the cast failure is
     * only printed and this stays null.
     */
    private OnFeedAvatarListener mAvatarListener;

    public interface OnFeedAvatarListener{
        public void OnFeedAvatarAdd(CreateFeedItem item);
        public void OnFeedAvatarCancel();
    }

    /**
     * The cast runs before super.onAttach, so the listener is in place before any view or click
     * handler can use it.
     */
    public void onAttach(Activity activity) {
        try {
            mAvatarListener = (OnFeedAvatarListener) activity;
        } catch (ClassCastException ce) {
            ce.printStackTrace();
        }
        super.onAttach(activity);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_create_feed_avatar, container, false);

        //get ui
        addBtn = (TextView) v.findViewById(R.id.feed_avatar_btn_add);
        cancelBtn = (TextView) v.findViewById(R.id.feed_avatar_btn_cancel);

        takePicBtn = (RelativeLayout) v.findViewById(R.id.feed_avatar_camera_btn);
        Boolean hasCamera = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
        // Without a camera feature, or below Ice Cream Sandwich, the button is made INVISIBLE,
        // which keeps its place in the layout, and it never gets a click listener, so onClick
        // never sees its id.
        if(!hasCamera || Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH){//disable if no camera
            takePicBtn.setVisibility(View.INVISIBLE);
        }
        else{
            takePicBtn.setOnClickListener(this);
        }
        choosePicBtn = (TextView) v.findViewById(R.id.feed_avatar_choose_btn);

        titleView = (TextView) v.findViewById(R.id.feed_avatar_title);
        thumbView = (ImageView) v.findViewById(R.id.feed_avatar_thumb);

        //listeners
        choosePicBtn.setOnClickListener(this);
        addBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);

        // check whether we've saved feed
        Bundle b = getArguments();
        if(b!=null){
            if(b.containsKey("feed")){
                this.feedItem = (CreateFeedItem) b.getSerializable("feed");
                // The title is shown only when non-empty, and a saved image is previewed from the
                // item itself while picturePath stays "", so cancel will not warn about it.
                if(!feedItem.getTitle().equals("")) this.titleView.setText(feedItem.getTitle());
                if(!feedItem.getImage().equals("")){
                    showAvatar(feedItem.getImage());
                }
                // Items already created or coming from the hub relabel the add button as an
                // update.
                if(feedItem.isCreated() || feedItem.isFromHub()) this.addBtn.setText(getResources().getString(R.string.update));
            }
        }

        //check whether we need to reload saved state
        if(savedInstanceState != null){
            if(savedInstanceState!=null) {
                // This runs after the arguments are read, so a picture chosen before a
                // configuration change replaces the item's saved image in the preview and becomes
                // picturePath again.
                if(savedInstanceState.containsKey("user_pic")) {
                    String photoPath = savedInstanceState.getString("user_pic");
                    picturePath = photoPath;
                    showAvatar(photoPath);
                }
            }
        }

        return v;
    }

    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        //retain this fragment
        setRetainInstance(true);
    }

    public void onSaveInstanceState(Bundle savedInstanceState){
        //save avatar path
        String userPic = picturePath;
        // Only a non-empty path is stored, so onCreateView restores a picture only when one was
        // actually chosen.
        if(userPic != null && userPic.length() > 0){
            savedInstanceState.putString("user_pic", userPic);
        }
    }

    public void imageSelect() {
        Intent intent=  new Intent();
          /*set mime type.
          this method will list all the apps which can handle
          selecting a image from the media storage.
          */
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The chooser's result comes back to onActivityResult under PICK_IMAGE; the two request
        // codes only need to differ so the results can be told apart.
        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.select_feed_image)), PICK_IMAGE);
    }

    /**
     * Each branch acts only on RESULT_OK. A picked image becomes a file path when FileHelper can
     * resolve one, and a camera shot comes from the returned Uri or from tempPicPath.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == PICK_IMAGE)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                if (data != null)
                {
                    if (resultCode != Activity.RESULT_CANCELED)
                    {
                        // When an Image is picked
                        // Get the Image from data
                        Uri imageSelection = data.getData();

                        // FileHelper.getPath turns the Uri into a file path. When it returns null,
                        // the image is decoded straight from the Uri for the thumbnail only, and
                        // picturePath is left empty, as there is no file to upload.
                        picturePath = FileHelper.getPath(getActivity(), imageSelection);

                        if(picturePath != null){
                            showAvatar(picturePath);
                        }
                        else{
                            picturePath = "";
                            this.loadThirdPartyImage(imageSelection);
                        }
                        // String picturePath contains the path of selected Image
                    }
                }
            }
        }
        // When EXTRA_OUTPUT is set, camera apps may return a null intent, or one without a Uri. In
        // that case the shot is the file the camera was given, tempPicPath.
        if (requestCode == CAM_IMAGE){
            if (resultCode == Activity.RESULT_OK){
                if (data != null && data.getData() != null)
                {
                    if (resultCode != Activity.RESULT_CANCELED)
                    {
                        Uri picUri = data.getData();
                        picturePath = FileHelper.getPath(getActivity(), picUri);
                    }
                }else{
                    // tempPicPath was filled by createPicFile in takePicture, so this relies on
                    // the retained instance keeping it while the camera app runs.
                    picturePath = tempPicPath;
                }

                showAvatar(picturePath);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns the DATA path of the external image with the highest _ID, i.e. the most recently
     * inserted row, or "" when there is no image.
     */
    private String getPathToLastPic(Context context){

        String largeImagePath = "";
        String[] thumbColumns = { MediaStore.Images.Thumbnails._ID, MediaStore.Images.Thumbnails.IMAGE_ID,
                MediaStore.Images.Thumbnails.KIND, MediaStore.Images.Thumbnails.DATA };
        String thumbSelection = MediaStore.Images.Thumbnails.KIND + "=" + MediaStore.Images.Thumbnails.MINI_KIND;
        String thumbSort = MediaStore.Images.Thumbnails._ID + " DESC";
        Cursor cursor = getActivity().getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, thumbColumns, thumbSelection, null, thumbSort);

        // The finally block closes each cursor even when getColumnIndexOrThrow throws on a missing
        // column.
        try {
            if (cursor.moveToFirst()) {
                long imageId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.IMAGE_ID));
                long thumbId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails._ID));
                String thumbPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA));
            }
        } finally {
            cursor.close();
        }

        // Get the normal image from its ID
        String[] largeFileProjection = { MediaStore.Images.ImageColumns._ID,  MediaStore.Images.ImageColumns.DATA };

        String largeFileSort = MediaStore.Images.ImageColumns._ID + " DESC";

        // Sorting by _ID descending puts the most recently inserted image first, so only the first
        // row is read.
        cursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, largeFileProjection, null, null, largeFileSort);
        try {
            if (cursor.moveToFirst())
                largeImagePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));

        } finally {
            cursor.close();
        }
        return largeImagePath;
    }

    /**
     * Queries the Uri for DATA and DISPLAY_NAME. Only when the DISPLAY_NAME column is present does
     * it decode the full bitmap on a background thread, round it to REQUIRED_SIZE and post it to
     * thumbView. picturePath stays "", so this image is shown but not stored in the item.
     */
    private void loadThirdPartyImage(final Uri uri){
        String[] projection = {
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.DISPLAY_NAME
        };

        Cursor cursor = getActivity().getContentResolver ().query (uri, projection, null, null, null);
        // With no cursor nothing is shown, and the user sees the previous thumbnail or none.
        if(cursor == null){
            //show toast here if we want
        }
        else {
            // Move in first row in the cursor object.
            cursor.moveToFirst();
            // get the name of the document selected using its cursor.
            if(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME) != -1){
                // Decoding reads the whole image stream, so it runs off the UI thread; the thread
                // uses only the Uri, which is why the cursor can be closed right after start.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            Bitmap bMap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
                            final Bitmap roundMap = PritenoUtilities.getRoundBitmap(bMap, REQUIRED_SIZE);
                            // views may only be touched on the ui thread
                            thumbView.post(new Runnable() {
                                public void run() {
                                    thumbView.setImageBitmap(roundMap);
                                    thumbView.setVisibility(View.VISIBLE);
                                }
                            });

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }).start();

            }
            cursor.close();
        }
    }

    /**
     * Runs only when some app can handle ACTION_IMAGE_CAPTURE. createPicFile must run first
     * because it sets tempPicPath. Below Jelly Bean the camera gets the file Uri; otherwise a
     * MediaStore row whose DATA column is tempPicPath is inserted and its content Uri is passed as
     * EXTRA_OUTPUT.
     */
    private void takePicture(){
        //take picture
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            File photoFile = null;
            try {
                //try to create a new file
                photoFile = createPicFile();
            } catch (IOException ex) {
            }
            //make sure file was created successfully
            if (photoFile != null) {
                Uri photoUri = Uri.fromFile(photoFile);
                //check SDK version
                if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN){
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                }
                else{
                    ContentValues value = new ContentValues();
                    value.put(MediaStore.Images.Media.TITLE, getResources().getString(R.string.feed_image));
                    value.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                    value.put(MediaStore.Images.Media.DATA, this.tempPicPath);
                    Uri imageUri = getActivity().getContentResolver().insert(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, value);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                }

                //start
                startActivityForResult(takePictureIntent, CAM_IMAGE);
            }
            else{
                Toast.makeText(getActivity(), getResources().getString(R.string.camera_fail), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Builds a path in the public Pictures directory from the current millisecond count, e.g.
     * 12345 gives "12345feedAvatar.jpg". Only the File object is made here, nothing is written to
     * disk. Its absolute path is kept in tempPicPath for onActivityResult.
     */
    private File createPicFile() throws IOException {
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        long timeStamp = System.currentTimeMillis();
        String imageFileName = timeStamp + "feedAvatar.jpg";
        File image = new File(storageDir, imageFileName);

        this.tempPicPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Asks before adding an item with no image. OK passes feedItem on unchanged, Cancel only
     * closes the dialog, and with setCancelable(false) the user must pick one of the two.
     */
    private void showConfirmDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Add the buttons
        builder.setTitle(getResources().getString(R.string.no_feed_img_title));
        builder.setMessage(getResources().getString(R.string.no_feed_img_msg))
                .setCancelable(false)
                .setIcon(R.drawable.ic_launcher)
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {

                        mAvatarListener.OnFeedAvatarAdd(feedItem);
                    } })
                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void onClick(View v) {

        switch(v.getId()){
            case R.id.feed_avatar_btn_cancel:
                this.checkChange();
                break;
            case R.id.feed_avatar_btn_add:
                // With no new picture and no saved image, the user must confirm. A new picture
                // replaces the item's image. With only a saved image, the item goes back as it is.
                if(picturePath.equals("") && feedItem.getImage().equals("")) showConfirmDialog();
                else{
                    if(!picturePath.equals("")) feedItem.setImage(picturePath);
                    this.mAvatarListener.OnFeedAvatarAdd(feedItem);
                }
                //confirm with user
                break;

            case R.id.feed_avatar_camera_btn://check camera availability
                this.takePicture();
                break;
            case R.id.feed_avatar_choose_btn:
                this.imageSelect();
                break;
        }
    }

    /**
     * Glide loads the path center-cropped into the thumbnail, which is then made visible in case
     * the layout starts it hidden.
     */
    private void showAvatar(String imgPath){
        //show selected picture
        Glide.load(imgPath)
                .centerCrop()
                .into(thumbView);
        thumbView.setVisibility(View.VISIBLE);
    }

    private void checkChange()
    {
        // Only a picture chosen in this fragment counts as a change; an image that came with the
        // item leaves picturePath "" and cancels at once.
        if(picturePath.length() > 0) showWarning();
        else mAvatarListener.OnFeedAvatarCancel();
    }

    /**
     * Yes discards the chosen picture through the cancel callback and No keeps the user here.
     * setCancelable(false) stops a back press from dismissing the dialog without an answer.
     */
    private void showWarning()
    {
        AlertDialog.Builder diagBuilder = new AlertDialog.Builder(getActivity());
        diagBuilder.setCancelable(false);
        diagBuilder.setMessage(getResources().getString(R.string.image_not_saved_warning));
        diagBuilder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mAvatarListener.OnFeedAvatarCancel();
                dialog.dismiss();
            }
        });

        diagBuilder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog noJoyAlert = diagBuilder.create();
        // The title feature has to be requested before show(), since the dialog's content is
        // installed when it is first shown.
        noJoyAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        noJoyAlert.show();
    }
}
