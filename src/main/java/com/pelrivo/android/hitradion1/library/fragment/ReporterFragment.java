/*
 * Runs a report form where the user enters name, email, phone and message and may attach one
 * photo, video, gallery item or audio recording. Attach buttons launch camera, gallery or the
 * audio recorder; onActivityResult and onRecordingStopped then fill attachedPath, mediaType and
 * the preview box, and resetAttachment clears them. Tapping send validates the four fields, shows
 * the upload disclaimer from the "texts" dataset, and on acceptance submitReport posts either
 * through UploadTask, when attachedPath is non-empty, or through the inner ReportUploadTask as a
 * plain form POST. The header title comes from the "config" dataset, and upload callbacks are
 * attached only between onResume and onPause.
 */
package com.pelrivo.android.hitradion1.library.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrivo.android.hitradion1.library.Application;
import com.pelrivo.android.hitradion1.library.R;
import com.pelrivo.android.hitradion1.library.activity.FullscreenImagePreviewActivity;
import com.pelrivo.android.hitradion1.library.data.TextsDataObject;
import com.pelrivo.android.hitradion1.library.util.AudioRecorderPlayer;
import com.pelrivo.android.hitradion1.library.util.AudioStateListener;
import com.pelrivo.android.hitradion1.library.util.PhotoFileUtils;
import com.pelrivo.android.library.data.ConfigDataObject;
import com.pelrivo.android.library.data.DataManager;
import com.pelrivo.android.library.data.DataResult;
import com.pelrivo.android.library.upload.UploadTask;
import com.pelrivo.android.library.util.BitmapScaler;
import com.pelrivo.android.library.util.DialogHelper;
import com.pelrivo.android.library.util.ConfigUtils;
import com.pelrivo.android.library.util.Preferences;

import org.apache.commons.lang3.StringUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReporterFragment extends Fragment implements AudioStateListener, UploadTask.ProgressListener, UploadTask.UploadCallback {

    private static String logTag = "ReporterFragment";

    /**
     * Applies the "uploadTitle" config entry to the header whenever the config dataset reports new
     * items; created in onCreate and registered in every onResume.
     */
    ConfigDataListener configListener;
    /**
     * Relative folder handed to AudioRecorderPlayer.createAudioFile in startRecording, so each
     * recording gets its own file there.
     */
    final String audioFolder = "n1/audio";

    /**
     * Kind of attachment currently previewed; previewClickListener switches on it, and None has no
     * case there, so a click on it does nothing.
     */
    private enum PreviewType {
        None,
        Photo,
        Video,
        Audio
    }

    /**
     * Current recorder or player; startRecording replaces it with a recorder, previewClickListener
     * with a player, and the fragment registers as its listener so the AudioStateListener
     * callbacks drive the recording box and play/stop overlay.
     */
    private AudioRecorderPlayer audioController;
    /**
     * File the camera writes into via EXTRA_OUTPUT; set in takePhoto and read back in
     * onActivityResult for request code 1, because the camera result intent does not carry the
     * image.
     */
    private File photoFile;
    /**
     * Uri passed to the fullscreen preview activity; set by showPhotoPreview and by the picker
     * fallback.
     */
    private Uri attachedUri;
    /**
     * Marks the attachment: non-empty makes hasAttachment true and becomes the UploadTask source.
     * It holds a file path for photos, videos and audio, the picked Uri string in the picker
     * fallback, and is cleared to "" by resetAttachment or null by onSuccess.
     */
    private String attachedPath;
    private PreviewType mediaType = PreviewType.None;
    private LinearLayout attachButtons;

    private ImageButton takePhotoButton;
    private ImageButton openLibraryButton;
    private ImageButton takeVideoButton;
    private ImageButton takeAudioButton;

    private TextView takePhotoText;
    private TextView takeAudioText;
    private TextView takeVideoText;
    private TextView openLibraryText;

    /**
     * Upload used when an attachment exists; kept after submit so onResume can re-add the
     * fragment's callback and progress listener.
     */
    private UploadTask uploadTask = null;
    /**
     * Upload used when there is no attachment; posts only the four text fields.
     */
    private ReportUploadTask directUploadTask = null;

    private RelativeLayout attachedFileBox;
    private ImageView attachedFilePreview;
    private ImageView previewOverlay;
    private ImageView deleteButton;
    private TextView attachedFileText;
    private TextView attachedFileSize;
    private TextView headerText;

    private EditText nameField;
    private EditText emailField;
    private EditText phoneField;
    private EditText messageField;

    private Button sendButton;

    private RelativeLayout recordingBox;
    private TextView recordingTime;
    /**
     * Created in onRecordingStarted and used by timerRunnable to reschedule itself once per
     * second.
     */
    private Handler timerHandler = null;
    /**
     * Set by the cancel button before stopRecording so onRecordingStopped skips the audio preview;
     * reset to false when a new recording starts.
     */
    boolean recordingCancelled;

    public ReporterFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance, so every onResume registers the same listener
        // object.
        configListener = new ConfigDataListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_reporter, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        nameField = view.findViewById(R.id.reporter_name);
        emailField = view.findViewById(R.id.reporter_email);
        phoneField = view.findViewById(R.id.reporter_phone);
        messageField = view.findViewById(R.id.reporter_message);

        // All four fields share one watcher, so the send button's selected state is recomputed
        // after any edit.
        nameField.addTextChangedListener(fieldWatcher);
        emailField.addTextChangedListener(fieldWatcher);
        phoneField.addTextChangedListener(fieldWatcher);
        messageField.addTextChangedListener(fieldWatcher);

        messageField.setOnFocusChangeListener(messageFocusListener);

        sendButton = view.findViewById(R.id.reporter_send_btn);
        // The selected state only reflects form validity; clicks always reach validateAndSend,
        // which runs the checks again and reports what is missing.
        sendButton.setSelected(false);
        sendButton.setOnClickListener(sendListener);

        // Holds the attach buttons; hidden while an attachment preview is shown and made visible
        // again by resetAttachment.
        attachButtons = view.findViewById(R.id.reporter_attack_buttons);

        takePhotoButton = view.findViewById(R.id.reporter_take_photo_button);
        takePhotoButton.setSelected(false);
        takePhotoButton.setOnClickListener(takePhotoListener);

        openLibraryButton = view.findViewById(R.id.reporter_open_library_button);
        openLibraryButton.setSelected(false);
        openLibraryButton.setOnClickListener(openLibraryListener);

        takeVideoButton = view.findViewById(R.id.reporter_take_video_button);
        takeVideoButton.setSelected(false);
        takeVideoButton.setOnClickListener(takeVideoListener);

        takeAudioButton = view.findViewById(R.id.reporter_take_audio_button);
        takeAudioButton.setSelected(false);
        takeAudioButton.setOnClickListener(recordAudioListener);

        // The labels get the same listeners as their buttons, so tapping either starts the same
        // action.
        takeAudioText = view.findViewById(R.id.reporter_take_audio_textview);
        takeAudioText.setOnClickListener(recordAudioListener);

        takeVideoText = view.findViewById(R.id.reporter_take_video_textview);
        takeVideoText.setOnClickListener(takeVideoListener);

        takePhotoText = view.findViewById(R.id.reporter_take_photo_textview);
        takePhotoText.setOnClickListener(takePhotoListener);

        openLibraryText = view.findViewById(R.id.reporter_open_library_textview);
        openLibraryText.setOnClickListener(openLibraryListener);

        headerText = view.findViewById(R.id.fragment_reporter_header_text);

        attachedFileBox = view.findViewById(R.id.reporter_attached_file_box);
        attachedFilePreview = view.findViewById(R.id.reporter_attached_file_preview);
        // Tapping the preview shows the photo fullscreen, opens the video in a viewer, or toggles
        // audio playback, depending on mediaType.
        attachedFilePreview.setOnClickListener(previewClickListener);

        attachedFileText = view.findViewById(R.id.reporter_attached_file_text);
        attachedFileSize = view.findViewById(R.id.reporter_attached_file_size);

        deleteButton = view.findViewById(R.id.reporter_delete_btn);
        deleteButton.setOnClickListener(deleteListener);

        previewOverlay = view.findViewById(R.id.contact_selected_file_preview_overlay);

        recordingBox = view.findViewById(R.id.reporter_recording_box);
        recordingTime = view.findViewById(R.id.reporter_recording_time);
        // Setting any click listener, even null, makes the view clickable, so taps on the
        // recording overlay are consumed instead of reaching the form beneath it.
        recordingBox.setOnClickListener(null);
        // Done and cancel share one listener, which tells them apart by view id.
        view.findViewById(R.id.reporter_recording_done).setOnClickListener(recordingListener);
        view.findViewById(R.id.reporter_recording_cancel).setOnClickListener(recordingListener);

        showSendButton();
    }

    @Override
    public void onResume() {
        super.onResume();
        Application.getDataManager().registerListener(configListener, "config", true);
        Application.getDataManager().registerListener(disclaimerListener, "texts", true);

        // Uses cached config entries: each entry whose keyOne is "uploadTitle" sets the header to
        // its keyTwo, or to the default string when keyTwo is empty. A null list falls back to the
        // default; a non-null list without such an entry leaves the header unchanged.
        List<ConfigDataObject> headerConfig = Application.getDataManager().getData("config", "config_upload_title", null, ConfigDataObject.class);

        if (headerConfig != null) {
            for (ConfigDataObject config: headerConfig) {
                if ("uploadTitle".equals(config.getKeyOne())) {
                    String title = config.getKeyTwo();
                    if (StringUtils.isNotEmpty(title)) {
                        headerText.setText(title);
                    } else {
                        headerText.setText(getString(R.string.reporter_header));
                    }
                }
            }
        } else {
            headerText.setText(getString(R.string.reporter_header));
        }

        // Re-adds the fragment to a task that may still be running after returning to the screen;
        // paired with the removal in onPause.
        if (uploadTask != null) {
            uploadTask.addCallback(this);
            uploadTask.addProgressListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Counterpart of onResume, so the fragment is registered with the task only while resumed.
        if (uploadTask != null) {
            uploadTask.removeCallback(this);
            uploadTask.removeProgressListener(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // 999 is the request code used by recordAudioListener for microphone, read-storage and
        // write-storage permissions. Recording starts only when all three are granted; any denial,
        // or an interrupted request with an empty result array, fails the length check and shows
        // the explanatory dialog instead.
        switch (requestCode) {
            case 999:
                if (grantResults.length == 3 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                        grantResults[1] == PackageManager.PERMISSION_GRANTED &&
                        grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                    startRecording();
                } else {
                    Log.d(logTag, "Permission Microphone Failed");
                    DialogHelper.showMessage(getActivity(),
                            getString(R.string.request_record_permissions_dialog_title),
                            getString(R.string.request_record_permissions_dialog_text));
                }

                break;
        }
    }

    private void pickMedia() {
        // ACTION_PICK with a wildcard type narrowed by EXTRA_MIME_TYPES to images and videos; the
        // result comes back in onActivityResult under request code 3.
        Intent getContentIntent = new Intent(Intent.ACTION_PICK);
        getContentIntent.setType("*/*");
        getContentIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"video/*", "image/*"});
        startActivityForResult(getContentIntent, 3);
    }

    private void recordVideo() {
        // The result comes back under request code 2, and its data Uri is resolved to a file path
        // in showVideoPreview.
        Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        startActivityForResult(videoIntent, 2);
    }

    private void takePhoto() {
        // A fresh file per photo; it must be kept in the field because onActivityResult only gets
        // a result code back from the camera.
        photoFile = PhotoFileUtils.createImageFile("photo");

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
        startActivityForResult(cameraIntent, 1);
    }

    public void openFullscreenPreview(String previewPath) {
        // The activity receives attachedUri as a string under IMAGE_PATH_KEY, so this relies on a
        // photo preview having set attachedUri.
        Intent intent = new Intent(this.getActivity().getBaseContext(), FullscreenImagePreviewActivity.class);
        intent.putExtra("IMAGE_PATH_KEY", attachedUri.toString());
        startActivity(intent);
    }

    private View.OnClickListener previewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Returns when attachedPath is null or empty, meaning there is no attachment to open.
            if (!StringUtils.isNotEmpty(attachedPath)) {
                return;
            }

            switch (mediaType) {
                case Photo: {
                    openFullscreenPreview(attachedPath);
                    break;
                }
                case Video: {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(attachedPath), "video/*");
                    startActivity(intent);
                    break;
                }
                case Audio: {

                    // While playing, a tap stops playback; otherwise a new player is created on
                    // the attachment path, which replaces any earlier controller. The
                    // onPlaybackStarted and onPlaybackStopped callbacks then swap the overlay
                    // between the stop and play icons.
                    if (audioController != null && audioController.getState() == AudioRecorderPlayer.PlaybackState.Playing) {
                        audioController.stopPlayback();
                    } else {
                        audioController = new AudioRecorderPlayer(attachedPath);

                        if (audioController != null) {
                            audioController.addListener(ReporterFragment.this);
                            audioController.startPlayback();
                        }
                    }

                    break;
                }
            }
        }
    };

    private void cancelUpload() {
        // Requires uploadTask to be non-null, which holds only after an attachment upload was
        // started.
        uploadTask.cancel(true);
    }

    private void validateAndSend() {

        // Each failed check appends one line, so a single alert lists every problem; an empty name
        // and a bad email give two lines.
        String validationMessage = "";

        if (!hasName()) {
            validationMessage = validationMessage + getString(R.string.conatct_name_missing) + "\n";
        }

        if (!hasValidEmail()) {
            validationMessage = validationMessage + getString(R.string.conatct_email_missing) + "\n";
        }

        if (!hasValidPhone()) {
            validationMessage = validationMessage + getString(R.string.conatct_phone_missing) + "\n";
        }

        if (!hasMessage()) {
            validationMessage = validationMessage + getString(R.string.conatct_message_missing) + "\n";
        }

        if (!StringUtils.isEmpty(validationMessage)) {
            DialogHelper.showAlert(getActivity(),
                    getString(R.string.conatct_missing_input),
                    validationMessage,
                    null);
        } else {

            // Reached only when all four fields pass; the confirm dialog's button result is
            // handled by termsListener.
            TextsDataObject disclaimer = getUploadDisclaimer();

            if (disclaimer == null) {
                // the texts with the disclaimer are not loaded (yet): the report can't be sent now
                DialogHelper.showAlert(getActivity(),
                        getString(R.string.upload_failed_title),
                        getString(R.string.upload_retry_message),
                        null);
                return;
            }

            DialogHelper.showConfirmDialog(getActivity(),
                    disclaimer.getTitle(),
                    disclaimer.getDescription(),
                    getString(R.string.reporter_accept_upload_terms),
                    getString(R.string.reporter_decline_upload_terms),
                    termsListener);
        }
    }

    private DialogInterface.OnClickListener termsListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            // Only the positive button counts as acceptance; any other button value is stored as a
            // decline and nothing is sent.
            boolean accepted = which == DialogInterface.BUTTON_POSITIVE ? true : false;

            if (accepted) {
                Preferences.putBoolean(getActivity(), "SETTING_UPLOAD_TERMS_ACCEPTED", true);
                submitReport();
            } else {
                Preferences.putBoolean(getActivity(), "SETTING_UPLOAD_TERMS_ACCEPTED", false);
            }

            dialog.dismiss();
        }
    };

    private void submitReport() {
        // Values are trimmed, matching the trimmed checks in the validation helpers.
        String name = nameField.getText().toString().trim();
        String email = emailField.getText().toString().trim();
        String phone = phoneField.getText().toString().trim();
        String message = messageField.getText().toString().trim();

        // Detaches from the previous upload task before the field is overwritten, so that task's
        // callbacks no longer reach this fragment.
        if (uploadTask != null) {
            uploadTask.removeCallback(ReporterFragment.this);
            uploadTask.removeProgressListener(ReporterFragment.this);
        }

        String uploadUrl = getUploadUrl();

        Map<String, String> textFields = new HashMap<>();
        textFields.put("name", name);
        textFields.put("email", email);
        textFields.put("phone", phone);
        textFields.put("message", message);

        // With an attachment, UploadTask sends the text fields plus attachedPath as its only
        // source and the send button stays hidden until onSuccess, onFailure or onCancel shows it
        // again. Without one, ReportUploadTask gets the four values in the fixed order name,
        // email, phone, message that postReport reads by index, and the button stays visible.
        if (hasAttachment()) {
            uploadTask = new UploadTask(ReporterFragment.this.getActivity(), null, textFields, uploadUrl);
            uploadTask.addCallback(ReporterFragment.this);
            uploadTask.addProgressListener(ReporterFragment.this);
            uploadTask.execute(new UploadTask.UploadSource[]{new UploadTask.UploadSource(attachedPath)});
            sendButton.setVisibility(View.GONE);
        } else {

            directUploadTask = new ReportUploadTask();
            directUploadTask.execute(new String[]{name, email, phone, message});
        }
    }

    private void showSendButton() {
        sendButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSuccess(String uploadKey, String response) {
        // Clears only the attachment and message; name, email and phone stay filled for the next
        // report.
        attachedPath = null;
        showSendButton();
        messageField.setText("");
        resetAttachment();

        DialogHelper.showAlert(getActivity(),
                getString(R.string.upload_successful_title),
                getString(R.string.upload_successful_message),
                null);
    }

    @Override
    public void onFailure(String uploadKey, String error) {
        // Leaves the attachment and fields in place so the user can send again.
        showSendButton();

        DialogHelper.showAlert(getActivity(),
                getString(R.string.upload_failed_title),
                getString(R.string.upload_retry_message),
                null);
    }

    @Override
    public void onCancel(String uploadKey) {
        showSendButton();
    }

    @Override
    public void onProgress(int progress) {
        // Progress is only logged; no progress view is updated.
        Log.d(logTag, "upload progress: " + progress);
    }

    private View.OnClickListener sendListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            validateAndSend();
        }
    };

    private View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            cancelUpload();
        }
    };

    private boolean hasName() {
        // Whitespace-only input counts as missing because of the trim.
        return nameField.getText().toString().trim().length() > 0;
    }

    private boolean hasValidEmail() {
        String value = emailField.getText().toString().trim();
        // Uses the platform's email pattern on the trimmed value; an empty string does not match.
        return Patterns.EMAIL_ADDRESS.matcher(value).matches();
    }

    private boolean hasValidPhone() {
        String value = phoneField.getText().toString().trim();

        boolean valid = false;
        // Accepts one or more characters, each a digit or '+', in any position: "+123" passes,
        // while "12 34" fails on the space and an empty field fails because at least one character
        // is required.
        String regex = "^[+0-9]+$";

        if (value.matches(regex)) {
            valid = true;
        }

        return valid;
    }

    private boolean hasMessage() {
        String value = messageField.getText().toString().trim();
        return value.length() > 0;
    }

    private boolean hasAttachment() {
        // True for any non-null, non-empty path, whatever mediaType says.
        return StringUtils.isNotEmpty(attachedPath);
    }

    private boolean isFormValid() {
        // Same four checks as validateAndSend, used here only to set the send button's selected
        // state.
        return hasName() && hasValidEmail() && hasValidPhone() && hasMessage();
    }

    private View.OnFocusChangeListener messageFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(final View view, final boolean hasFocus) {
            if (hasFocus) {
                // Posted so it runs after the current focus handling, then puts the caret at the
                // end of the existing text.
                messageField.post(new Runnable() {
                    @Override
                    public void run() {
                        messageField.setSelection(messageField.getText().length());
                    }
                });
            }
        }
    };

    private TextWatcher fieldWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            sendButton.setSelected(isFormValid());
        }
    };

    private View.OnClickListener recordAudioListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Runtime permissions exist from API 23; older versions grant them at install, so
            // recording starts directly. The requested array order matches the index checks in
            // onRequestPermissionsResult.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (ActivityCompat.checkSelfPermission(ReporterFragment.this.getActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(ReporterFragment.this.getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(ReporterFragment.this.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                    startRecording();
                } else {
                    ReporterFragment.this.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},999);
                }
            } else {
                startRecording();
            }
        }
    };

    private View.OnClickListener takeVideoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            recordVideo();
        }
    };

    private View.OnClickListener takePhotoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            takePhoto();
        }
    };

    private View.OnClickListener openLibraryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            pickMedia();
        }
    };

    private View.OnClickListener deleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            resetAttachment();
        }
    };

    private View.OnClickListener recordingListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The flag must be set before stopRecording so onRecordingStopped sees it; the done
            // button leaves it false as set in onRecordingStarted.
            if (v.getId() == R.id.reporter_recording_cancel) {
                recordingCancelled = true;
            }

            stopRecording();
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);

        // Cancelled or failed results leave the current attachment unchanged.
        if (resultCode != Activity.RESULT_OK) return;

        switch (requestCode) {
            case 1: // PHOTO

                // Uses the file handed to the camera in takePhoto; any exception while building
                // the preview shows the photo error alert.
                if (photoFile == null) return;

                try {
                    showPhotoPreview(Uri.fromFile(photoFile));

                } catch (Exception e) {
                    DialogHelper.showAlert(getActivity(),
                            getString(R.string.error_title),
                            getString(R.string.reporter_take_photo_error),
                            null);
                }

                break;

            case 2: // VIDEO

                // The video Uri comes from the result intent, unlike photos, which are read from
                // photoFile.
                if (resultIntent == null) return;

                try {

                    showVideoPreview(resultIntent.getData());

                } catch (Exception e) {
                    DialogHelper.showAlert(getActivity(),
                            getString(R.string.error_title),
                            getString(R.string.reporter_take_video_error),
                            null);
                }

                break;

            case 3: // MEDIA PICKER

                if (resultIntent == null) return;

                try {

                    // The kind is chosen by substring: a Uri containing "images" is previewed as a
                    // photo, one containing "video" as a video, and any other Uri is ignored. If
                    // either preview throws, the background fallback below tries to read the item
                    // as an image.
                    Uri tempUri = resultIntent.getData();

                    if (tempUri.toString().contains("images")) {
                        showPhotoPreview(tempUri);
                    } else if (tempUri.toString().contains("video")) {
                        showVideoPreview(tempUri);
                    }

                } catch (Exception e) {

                    // Runs off the main thread because it decodes the full image and inserts a
                    // copy into MediaStore; a null decode is turned into FileNotFoundException so
                    // it takes the error path.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                Uri tempUri = resultIntent.getData();

                                final Bitmap bitmap = BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream(tempUri));
                                if (bitmap == null) {
                                    throw new FileNotFoundException("no picture in " + tempUri);
                                }

                                // tempFile is read below only for its length to show the size;
                                // attachedPath is then set to the picked Uri string, which is what
                                // UploadTask receives.
                                File tempFile = new File(bitmapToUri(getContext(), bitmap).getPath());
                                attachedPath = tempFile.getPath();

                                attachedPath = tempUri.toString();
                                attachedUri = tempUri;

                                int[] maxBitmapSize = Application.getMaxBitmapSize();

                                Bitmap scaledBitmap = bitmap;

                                // Each dimension is clamped separately to maxBitmapSize[0]: with a
                                // limit of 2048, 4000×3000 becomes 2048×2048 and 1000×3000 becomes
                                // 1000×2048.
                                if (bitmap.getHeight() > maxBitmapSize[0] || bitmap.getWidth() > maxBitmapSize[0]) {
                                    final int height = bitmap.getHeight() > maxBitmapSize[0] ? maxBitmapSize[0] : bitmap.getHeight();
                                    final int width = bitmap.getWidth() > maxBitmapSize[0] ? maxBitmapSize[0] : bitmap.getWidth();
                                    scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                                }

                                mediaType = PreviewType.Photo;

                                final float fileSize = bytesToMegabytes(tempFile.length());
                                final Bitmap finalBitmap = scaledBitmap;

                                // Views may only be changed on the main thread, so the preview
                                // update is posted to the main looper while mediaType and
                                // attachedPath are set here on the worker thread.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // runs on UI thread
                                        attachedFilePreview.setImageBitmap(finalBitmap);
                                        attachedFileText.setText(getString(R.string.reporter_selected_photo));
                                        attachedFileSize.setText(getString(R.string.reporter_selected_file_size, formatSize(fileSize)));
                                        attachedFileBox.setVisibility(View.VISIBLE);
                                        attachButtons.setVisibility(View.GONE);
                                    }
                                });

                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                // the preview that failed may have taken the item as the attachment already
                                attachedPath = "";
                                DialogHelper.showAlert(getActivity(),
                                        getString(R.string.alert_title_error),
                                        getString(R.string.reporter_select_media_error),
                                        null);
                            }
                        }
                    }).start();
                }

                break;

        }

    }

    private void showPhotoPreview(Uri imageUri) {
        // Sets attachedPath first, then decodes the image for the preview, scaling and rotating by
        // the orientation read from that path. A FileNotFoundException is only logged and the rest
        // still runs; other exceptions propagate to onActivityResult, which shows an alert or
        // starts the picker fallback.
        int[] maxBitmapSize = Application.getMaxBitmapSize();
        String photoPath = PhotoFileUtils.getPathFromUri(getActivity(), imageUri);

        attachedPath = photoPath;

        try {
            Bitmap bitmap = BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream(imageUri));

            if (bitmap.getHeight() <= maxBitmapSize[0] && bitmap.getWidth() <= maxBitmapSize[0]) {
                int rotation = BitmapScaler.getRotation(photoPath);
                Bitmap rotatedBitmap = BitmapScaler.rotate(bitmap, rotation);
                attachedFilePreview.setImageBitmap(rotatedBitmap);
            } else {
                // Same per-dimension clamp as in the picker fallback; only index 0 of the size
                // array is used.
                final int height = bitmap.getHeight() > maxBitmapSize[0] ? maxBitmapSize[0] : bitmap.getHeight();
                final int width = bitmap.getWidth() > maxBitmapSize[0] ? maxBitmapSize[0] : bitmap.getWidth();
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);

                int rotation = BitmapScaler.getRotation(photoPath);
                Bitmap rotatedBitmap = BitmapScaler.rotate(scaledBitmap, rotation);
                attachedFilePreview.setImageBitmap(rotatedBitmap);
            }

        } catch (FileNotFoundException e) {
            Log.e(logTag, e.getLocalizedMessage());
        }

        // Reached after a successful decode or a logged FileNotFoundException, so attachedUri and
        // mediaType are also set when no preview image was shown.
        attachedUri = imageUri;
        mediaType = PreviewType.Photo;

        File f = new File(photoPath);
        // Size is computed from the file at photoPath; 3,145,728 bytes become 3.0 MB and are shown
        // as "3".
        float fileSize = bytesToMegabytes(f.length());

        attachedFileText.setText(getString(R.string.reporter_selected_photo));
        attachedFileSize.setText(getString(R.string.reporter_selected_file_size, formatSize(fileSize)));
        attachedFileBox.setVisibility(View.VISIBLE);
        attachButtons.setVisibility(View.GONE);
    }

    private void showVideoPreview(Uri videoUri) {
        // Reads the DATA column, whose constant is shared by the MediaStore image and video
        // tables, to get a file path for the thumbnail and the upload. The cursor is moved to its
        // first row before reading.
        String[] filePathColumn = { MediaStore.Images.Media.DATA };
        Cursor cursor = getActivity().getContentResolver().query(videoUri, filePathColumn, null, null, null);
        cursor.moveToFirst();
        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        String videoPath = cursor.getString(columnIndex);
        attachedPath = videoPath;
        mediaType = PreviewType.Video;

        Bitmap videoThumb = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
        attachedFilePreview.setImageBitmap(videoThumb);
        previewOverlay.setImageResource(R.drawable.preview_play);

        attachedFileText.setText(getString(R.string.reporter_selected_video));

        File f = new File(PhotoFileUtils.getPathFromUri(getActivity(), videoUri));
        // Same bytes-to-megabytes division as bytesToMegabytes, written inline.
        float fileSize = f.length() / 1024f / 1024f;

        attachedFileSize.setText(getString(R.string.reporter_selected_file_size, formatSize(fileSize)));
        attachedFileBox.setVisibility(View.VISIBLE);
        attachButtons.setVisibility(View.GONE);
    }

    private void showAudioPreview() {
        // Called from onRecordingStopped unless cancelled; the recorder's file name becomes the
        // attachment path.
        File audioFile = new File(audioController.getFilename());

        attachedFilePreview.setImageResource(R.drawable.thumbnail_audio);
        attachedPath = audioFile.getAbsolutePath();
        mediaType = PreviewType.Audio;
        previewOverlay.setImageResource(R.drawable.preview_play);

        float fileSize = bytesToMegabytes(audioFile.length());

        attachedFileText.setText(getString(R.string.reporter_selected_audio));

        attachedFileSize.setText(getString(R.string.reporter_selected_file_size, formatSize(fileSize)));
        attachedFileBox.setVisibility(View.VISIBLE);
        attachButtons.setVisibility(View.GONE);
    }

    // the upload disclaimer is read from the texts when the report is sent: have them loaded
    private DataManager.DataListener<TextsDataObject> disclaimerListener = new DataManager.DataListener<TextsDataObject>() {
        @Override
        public void onDataUpdated(String datasetIdentifier, DataResult<TextsDataObject> dataResult) {}
    };

    private class ConfigDataListener implements DataManager.DataListener<ConfigDataObject> {

        @Override
        public void onDataUpdated(String datasetIdentifier, DataResult<ConfigDataObject> dataResult) {
            // Updates that arrive after the view is destroyed are ignored, since headerText would
            // belong to a dead view hierarchy.
            if (getView() == null) {
                Log.d(logTag, "return in onDataRefresh as view is destroyed");
                return;
            }

            // Only results with status NEW change the header; any other status leaves it as it is.
            if (DataResult.Status.NEW.equals(dataResult.getStatus())) {

                List<ConfigDataObject> headerConfig = dataResult.getItems();

                for (ConfigDataObject config: headerConfig) {
                    if ("uploadTitle".equals(config.getKeyOne())) {
                        String title = config.getKeyTwo();
                        if (StringUtils.isNotEmpty(title)) {
                            headerText.setText(title);
                        } else {
                            headerText.setText(getString(R.string.reporter_header));
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onPlaybackStopped() {
        // Overlay shows the play icon when idle and the stop icon while playing, so the next
        // preview tap does the opposite.
        previewOverlay.setImageResource(R.drawable.preview_play);
    }

    @Override
    public void onPlaybackStarted() {
        previewOverlay.setImageResource(R.drawable.preview_stop);
    }

    @Override
    public void onRecordingStopped() {

        // The recording box is hidden whether or not the recording was kept.
        if (!recordingCancelled) {
            showAudioPreview();
        }

        recordingBox.setVisibility(View.GONE);
    }

    @Override
    public void onRecordingStarted() {
        // Each new recording starts as not cancelled; the timer's first tick comes one second
        // later.
        recordingCancelled = false;

        recordingBox.setVisibility(View.VISIBLE);
        // A no-argument Handler binds to the calling thread's looper, so this callback must arrive
        // on a thread that has one.
        timerHandler = new Handler();
        timerHandler.postDelayed(timerRunnable, 1000);
    }

    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself each second while a controller exists, showing the elapsed time
            // formatted by AudioRecorderPlayer.
            if (audioController != null) {
                String duration = AudioRecorderPlayer.formatDuration(audioController.getElapsedRecordingTime());
                recordingTime.setText(duration);
                timerHandler.postDelayed(this, 1000);
            }
        }
    };

    private void startRecording() {

        // Stops and drops any earlier controller before creating a new file and recorder; if
        // createAudioFile returns null, audioController stays null and nothing is recorded.
        if (audioController != null) {
            audioController.stopRecording();
            audioController = null;
        }

        File audioFile = AudioRecorderPlayer.createAudioFile(audioFolder, "n1");

        if (audioFile != null) {
            audioController = new AudioRecorderPlayer(audioFile.getAbsolutePath());
        }

        if (audioController != null) {
            audioController.addListener(ReporterFragment.this);
            audioController.startRecording();
        }
    }

    private void stopRecording() {

        // The actual stop is reported back through onRecordingStopped, which decides between
        // preview and discard.
        if (audioController != null) {
            audioController.stopRecording();
        }
    }

    private void resetAttachment() {
        // The empty path makes hasAttachment false and makes previewClickListener return early, so
        // mediaType does not need resetting.
        attachedPath = "";
        attachedFileBox.setVisibility(View.GONE);
        attachButtons.setVisibility(View.VISIBLE);
        previewOverlay.setImageDrawable(null);
    }

    /**
     * Stores the bitmap in MediaStore with the title "Title" through Media.insertImage and parses
     * the returned string into a Uri.
     */
    public static Uri bitmapToUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    private float bytesToMegabytes(long bytes) {
        // Binary megabytes: 1,572,864 bytes give 1.5.
        return bytes / 1024f / 1024f;
    }

    private String formatSize(float fileSize) {
        // At most two decimals and no trailing zeros: 1.23456 gives "1.23", 2.0 gives "2"; the
        // decimal separator follows the default locale.
        return new DecimalFormat("#.##").format(fileSize);
    }

    private String getUploadUrl() {
        // Takes the first "config_upload_url" entry and its "k2" value, falling back to a string
        // resource; postReport also calls it from the background thread.
        ConfigDataObject uploadConfig = Application.getDataManager().getFirstData("config", "config_upload_url", null, ConfigDataObject.class);
        return ConfigUtils.getConfigValue(getActivity(), uploadConfig, "k2", R.string.fallback_upload_url);
    }

    private TextsDataObject getUploadDisclaimer() {
        // Returns null until the texts dataset has loaded; validateAndSend then refuses to send.
        return Application.getDataManager().getFirstData("texts", "texts_upload_disclaimer", null, TextsDataObject.class);
    }

    /**
     * Raw AsyncTask: the parameters are the four form strings and the result is an Integer HTTP
     * status, where 0 means an exception occurred.
     */
    class ReportUploadTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] args) {
            return postReport((String[]) args);
        }

        @Override
        protected void onPostExecute(Object result) {
            showUploadResult((Integer) result);
        }

        /**
         * Builds a form-encoded body in the order name, email, phone, message; a name of "Ann B"
         * becomes "name=Ann+B". The read timeout is 10 s and the connect timeout 15 s. Any
         * exception, including the one getInputStream throws for error statuses, ends in returning
         * 0.
         */
        protected Integer postReport(String... args) {
            try {
                String url = getUploadUrl();

                try {
                    URL urlObj = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();

                    conn.setReadTimeout(10000);
                    conn.setConnectTimeout(15000);
                    conn.setRequestMethod("POST");
                    conn.setUseCaches(false);
                    conn.setDoInput(true);
                    conn.setDoOutput(true);

                    boolean first = true;
                    StringBuilder builder = new StringBuilder();

                    List<Pair<String, String>> list = new ArrayList<Pair<String, String>>();
                    list.add(new Pair<String, String>("name", args[0]));
                    list.add(new Pair<String, String>("email", args[1]));
                    list.add(new Pair<String, String>("phone", args[2]));
                    list.add(new Pair<String, String>("message", args[3]));

                    for (Pair<String, String> pair : list) {
                        if (first){
                            first = false;
                        }
                        else {
                            builder.append("&");
                        }

                        builder.append(URLEncoder.encode(pair.first, "UTF-8"));
                        builder.append("=");
                        builder.append(URLEncoder.encode(pair.second, "UTF-8"));
                    }

                    OutputStream os = conn.getOutputStream();

                    DataOutputStream wr = new DataOutputStream(os);
                    // writeBytes keeps only the low byte of each char, which loses nothing here
                    // because URLEncoder output is pure ASCII.
                    wr.writeBytes(builder.toString());
                    wr.flush();
                    wr.close();

                    String returnMessage = conn.getResponseMessage();
                    Log.d(logTag, returnMessage);

                    StringBuilder buffer = new StringBuilder();
                    InputStream is = conn.getInputStream();
                    BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    char[] cbuf = new char[0x200];
                    int len;
                    while ((len = in.read(cbuf)) != -1) {
                        buffer.append(cbuf, 0, len);
                    }
                    conn.disconnect();
                    String response = buffer.toString();
                    Log.d(logTag, response);

                    return conn.getResponseCode();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return 0;
        }

        protected void showUploadResult(Integer statusCode) {

            // Only 200 and 204 count as success; in that case the form is not cleared, unlike
            // onSuccess after an attachment upload.
            if (statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_NO_CONTENT) {
                DialogHelper.showAlert(getActivity(),
                        getString(R.string.upload_successful_title),
                        getString(R.string.upload_message_only_successful_message),
                        null);
            } else {
                DialogHelper.showAlert(getActivity(),
                        getString(R.string.upload_failed_title),
                        getString(R.string.upload_retry_message),
                        null);
            }
        }

    }
}
