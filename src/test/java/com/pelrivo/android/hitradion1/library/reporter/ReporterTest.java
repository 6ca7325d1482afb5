/*
 * Tests the reporter tab's report form, its attachments and its uploads. setUp starts the main
 * activity, switches the TabHost to "reporter", takes ReporterFragment "reporter0" and waits until
 * the data manager holds the "texts_upload_disclaimer" text, since sending needs it. A send goes
 * through sendAndAnswerDisclaimer, which clicks send, checks that the disclaimer dialog opened and
 * presses the given button. awaitResult then waits for a newer AlertDialog and returns it.
 * Outcomes are read from the posts host.backend recorded (path, form fields, files) and from the
 * result dialog's title or message. Picked media arrive through onActivityResult with request code
 * 3 and a file Uri.
 */
package com.pelrivo.android.hitradion1.library.reporter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.pelrivo.android.hitradion1.library.AppHost;
import com.pelrivo.android.hitradion1.library.Application;
import com.pelrivo.android.hitradion1.library.data.TextsDataObject;
import com.pelrivo.android.hitradion1.library.R;
import com.pelrivo.android.hitradion1.library.activity.FullscreenImagePreviewActivity;
import com.pelrivo.android.hitradion1.library.activity.MainActivity;
import com.pelrivo.android.hitradion1.library.fragment.ReporterFragment;
import com.pelrivo.stubs.backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/** The reporter tab: a report goes to the backend's upload URL, as a form or with its attachment as a multipart upload. */
@RunWith(RobolectricTestRunner.class)
public class ReporterTest {

    private AppHost host;
    private ReporterFragment reporter;
    /**
     * Kept so a test can pause and resume the activity to make it reload its data.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        controller = host.startMain();
        Activity main = controller.get();
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("reporter");
        AppHost.idle();
        // The fragment is looked up after idling, once the tab switch has created it.
        reporter = (ReporterFragment) ((android.support.v4.app.FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("reporter0");
        // the tab has the texts (its upload disclaimer) loaded
        AppHost.until(() -> Application.getDataManager().getFirstData("texts", "texts_upload_disclaimer", null, TextsDataObject.class) != null);
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void textReportIsPostedAsAForm() {
        assertEquals("Dein Bericht an HITRADIO N1", text(R.id.fragment_reporter_header_text));
        fill("Anna", "anna@example.org", "+49911123", "Stau auf der A9");
        // The send button is selected only while every field is valid; the missing-fields test
        // shows the opposite case.
        assertTrue(view(R.id.reporter_send_btn).isSelected());

        AlertDialog result = awaitResult(sendAndAnswerDisclaimer(DialogInterface.BUTTON_POSITIVE));
        // The first recorded post must go to "/upload" as a form with the four fields and no file
        // part.
        Backend.Post post = host.backend.getPosts().get(0);
        assertEquals("/upload", post.path);
        assertEquals("Anna|anna@example.org|+49911123|Stau auf der A9",
                post.fields.get("name") + "|" + post.fields.get("email") + "|" + post.fields.get("phone") + "|" + post.fields.get("message"));
        assertTrue(post.files.isEmpty());
        assertEquals(string(R.string.upload_message_only_successful_message), shadowOf(result).getMessage());
    }

    @Test
    public void pickedPhotoIsShownTurnedAndUploadedWithTheReport() throws Exception {
        File photo = photo();
        // Request code 3 with a file Uri is how a picked picture is delivered; the attachment box
        // then becomes visible.
        reporter.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertEquals(View.VISIBLE, view(R.id.reporter_attached_file_box).getVisibility());

        // full screen, turned upright by its EXIF orientation
        view(R.id.reporter_attached_file_preview).performClick();
        // The preview activity is built from the intent that the preview click started.
        Activity preview = Robolectric.buildActivity(FullscreenImagePreviewActivity.class, host.nextStartedActivity()).setup().get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.fullscreen_image)).getDrawable()).getBitmap();
        // The 40x20 JPEG tagged ROTATE_90 is shown as 20x40, so the preview applies the EXIF
        // orientation.
        assertEquals("20x40", shown.getWidth() + "x" + shown.getHeight());

        fill("Anna", "anna@example.org", "+49911123", "Unfall");
        List<Runnable> uploads = new ArrayList<Runnable>();
        // The AsyncTask executor only collects the upload's runnable, so the notification posted
        // at send can be checked while the upload is pending; passing null afterwards restores the
        // default executor. The upload is then run on its own thread.
        ShadowPausedAsyncTask.overrideExecutor(uploads::add); // the upload waits until the notification was seen
        AlertDialog disclaimer = sendAndAnswerDisclaimer(DialogInterface.BUTTON_POSITIVE);
        ShadowPausedAsyncTask.overrideExecutor(null);
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        // Exactly one notification exists while the upload is pending, and none after it succeeds.
        assertEquals(1, shadowOf(notifications).size());
        new Thread(uploads.get(0)).start();

        AlertDialog result = awaitResult(disclaimer);
        Backend.Post post = host.backend.getPosts().get(0);
        assertEquals("Anna|Unfall", post.fields.get("name") + "|" + post.fields.get("message"));
        // The "file" part must hold exactly the bytes of the picked file.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), post.files.get("file"));
        assertEquals(string(R.string.upload_successful_message), shadowOf(result).getMessage());
        assertEquals(0, shadowOf(notifications).size());
        // A successful upload clears the attachment.
        assertEquals(View.GONE, view(R.id.reporter_attached_file_box).getVisibility());
    }

    @Test
    public void missingFieldsAreListedAndADeclinedDisclaimerSendsNothing() throws Exception {
        // The email, phone and message values given here are each rejected; the dialog lists their
        // three lines in that order, each ending in a newline, and the name passes.
        fill("Anna", "anna@", "0911 123", " ");
        assertFalse(view(R.id.reporter_send_btn).isSelected());
        view(R.id.reporter_send_btn).performClick();
        AppHost.idle();
        AlertDialog missing = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.conatct_missing_input), shadowOf(missing).getTitle().toString());
        assertEquals(string(R.string.conatct_email_missing) + "\n" + string(R.string.conatct_phone_missing) + "\n"
                + string(R.string.conatct_message_missing) + "\n", shadowOf(missing).getMessage().toString());

        fill("Anna", "anna@example.org", "0911123", "Stau");
        assertTrue(view(R.id.reporter_send_btn).isSelected());
        // After declining, half a second of real time and an idle pass without a new dialog, so
        // the latest one is still the disclaimer, and nothing is posted.
        AlertDialog disclaimer = sendAndAnswerDisclaimer(DialogInterface.BUTTON_NEGATIVE);
        Thread.sleep(500);
        AppHost.idle();
        assertFalse(disclaimer.isShowing());
        assertEquals(disclaimer, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(host.backend.getPosts().isEmpty());
    }

    @Test
    public void refusedReportSaysFailedWithAndWithoutAttachment() throws Exception {
        // With the backend refusing posts, both a plain report and one with a photo must end in
        // the failed title. The attachment and the send button stay visible, and no post is
        // recorded.
        host.backend.refusePosts(true);
        fill("Anna", "anna@example.org", "+49911123", "Stau");
        AlertDialog result = awaitResult(sendAndAnswerDisclaimer(DialogInterface.BUTTON_POSITIVE));
        assertEquals(string(R.string.upload_failed_title), shadowOf(result).getTitle().toString());

        reporter.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo())));
        result = awaitResult(sendAndAnswerDisclaimer(DialogInterface.BUTTON_POSITIVE));
        assertEquals(string(R.string.upload_failed_title), shadowOf(result).getTitle().toString());
        assertEquals(View.VISIBLE, view(R.id.reporter_attached_file_box).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.reporter_send_btn).getVisibility());
        assertTrue(host.backend.getPosts().isEmpty());
    }

    @Test
    public void cancelledRecordingAttachesNothingAndADeletedOneIsNotSent() throws Exception {
        // External storage is mounted and the three permissions are granted so that the recorder
        // can start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        view(R.id.reporter_take_audio_button).performClick();
        assertEquals(View.VISIBLE, view(R.id.reporter_recording_box).getVisibility());
        // The wait reads the recording time until it shows two seconds.
        AppHost.until(() -> "0:02".equals(text(R.id.reporter_recording_time))); // the timer counts the seconds
        view(R.id.reporter_recording_cancel).performClick();
        assertEquals(View.GONE, view(R.id.reporter_recording_box).getVisibility());
        assertEquals(View.GONE, view(R.id.reporter_attached_file_box).getVisibility());

        // The files in Music/n1/audio are listed before the second recording starts, so the file
        // that recording creates can be found and given three bytes of content.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "n1/audio");
        List<File> before = Arrays.asList(folder.listFiles());
        view(R.id.reporter_take_audio_button).performClick();
        for (File file : folder.listFiles()) {
            if (!before.contains(file)) {
                Files.write(file.toPath(), new byte[] {1, 2, 3}); // what the microphone gave
            }
        }
        // Finishing the recording attaches it, labelled as selected audio.
        view(R.id.reporter_recording_done).performClick();
        assertEquals(string(R.string.reporter_selected_audio), text(R.id.reporter_attached_file_text));
        assertEquals(View.VISIBLE, view(R.id.reporter_attached_file_box).getVisibility());

        // The deleted recording must not be sent: the post has no file part, and the result is the
        // message-only success text.
        view(R.id.reporter_delete_btn).performClick();
        fill("Anna", "anna@example.org", "+49911123", "Stau");
        AlertDialog result = awaitResult(sendAndAnswerDisclaimer(DialogInterface.BUTTON_POSITIVE));
        assertTrue(host.backend.getPosts().get(0).files.isEmpty());
        assertEquals(string(R.string.upload_message_only_successful_message), shadowOf(result).getMessage());
    }

    @Test
    public void reportWithoutADisclaimerToAcceptAsksToTryAgain() {
        // the backend's texts now come without the upload disclaimer
        host.backend.setFeed("texts", null, "{\"eof\": 1, \"typ\": \"texts\", \"subtyp\": \"\", \"ver\": \"2\", \"minver\": \"2\", \"data\": []}");
        controller.pause().resume();
        AppHost.until(() -> Application.getDataManager().getFirstData("texts", "texts_upload_disclaimer", null, TextsDataObject.class) == null);
        fill("Anna", "anna@example.org", "+49911123", "Stau");
        // Without a disclaimer, sending shows the failed dialog directly and posts nothing.
        view(R.id.reporter_send_btn).performClick();
        AppHost.idle();
        assertEquals(string(R.string.upload_failed_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(host.backend.getPosts().isEmpty());
    }

    @Test
    public void pickedItemThePreviewCannotReadIsAttachedAsPhotoOrRefused() throws Exception {
        // a picture whose address the video preview takes but finds no media entry for
        File still = new File(host.app.getCacheDir(), "video/still.jpg");
        still.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", still);
        reporter.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(still)));
        // The picture is still attached as a photo, and the attach buttons are hidden while an
        // attachment is present.
        AppHost.until(() -> view(R.id.reporter_attached_file_box).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(R.id.reporter_attack_buttons).getVisibility());
        assertEquals(string(R.string.reporter_selected_photo), text(R.id.reporter_attached_file_text));

        // a damaged picture (as on a device, data that is no picture decodes to none): the user is told, nothing is sent
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        view(R.id.reporter_delete_btn).performClick();
        File damaged = new File(host.app.getCacheDir(), "images/damaged.jpg");
        damaged.getParentFile().mkdirs();
        Files.write(damaged.toPath(), new byte[] {1, 2, 3});
        // The latest dialog is remembered so the wait below ends only when a new one appears.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        reporter.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(damaged)));
        AppHost.until(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        assertEquals(string(R.string.reporter_select_media_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(View.GONE, view(R.id.reporter_attached_file_box).getVisibility());
        fill("Anna", "anna@example.org", "+49911123", "Stau");
        awaitResult(sendAndAnswerDisclaimer(DialogInterface.BUTTON_POSITIVE));
        // After the refused pick, the report is still sent, without a file part.
        assertTrue(host.backend.getPosts().get(0).files.isEmpty());
    }

    @Test
    public void libraryPickerIsAskedForPhotosAndVideos() throws Exception {
        // a gallery that picks pictures
        ComponentName gallery = new ComponentName("org.example.gallery", "org.example.gallery.Pick");
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(gallery);
        IntentFilter filter = new IntentFilter(Intent.ACTION_PICK);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(gallery, filter);

        view(R.id.reporter_open_library_button).performClick();
        Intent pick = host.nextStartedActivity();
        // The started intent resolves to exactly the registered activity and asks for videos and
        // images through EXTRA_MIME_TYPES, in that order.
        assertEquals(1, host.app.getPackageManager().queryIntentActivities(pick, 0).size());
        assertArrayEquals(new String[] {"video/*", "image/*"}, pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    }

    /** a photo as a gallery holds it: 40x20 pixels, to be turned by 90 degrees */
    private File photo() throws Exception {
        // The image is written as a 40x20 JPEG, and the EXIF orientation ROTATE_90 is then saved
        // into the same file.
        File photo = new File(host.app.getCacheDir(), "images/report.jpg");
        photo.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        return photo;
    }

    private View view(int id) {
        return reporter.getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private String string(int id) {
        return reporter.getString(id);
    }

    private void fill(String name, String email, String phone, String message) {
        ((EditText) view(R.id.reporter_name)).setText(name);
        ((EditText) view(R.id.reporter_email)).setText(email);
        ((EditText) view(R.id.reporter_phone)).setText(phone);
        ((EditText) view(R.id.reporter_message)).setText(message);
    }

    /**
     * Fails the test unless the latest dialog after the click is the disclaimer; the chosen button
     * is pressed and the main looper idled before the dialog is returned.
     */
    private AlertDialog sendAndAnswerDisclaimer(int button) {
        view(R.id.reporter_send_btn).performClick();
        AppHost.idle();
        AlertDialog disclaimer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Hinweis zum Hochladen", shadowOf(disclaimer).getTitle().toString());
        disclaimer.getButton(button).performClick();
        AppHost.idle();
        return disclaimer;
    }

    /**
     * Dialogs are compared by identity, so the caller must pass the dialog that was showing before
     * the awaited one; the first newer dialog is returned.
     */
    private AlertDialog awaitResult(AlertDialog disclaimer) {
        AppHost.until(() -> ShadowAlertDialog.getLatestAlertDialog() != disclaimer);
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
