/*
 * Runs backup and restore end to end through HomeSearchActivity's options menu, reading the
 * archive from Drive.getFolder. Drive's create and open screens are answered with receiveResult.
 * export fills in the comment, confirms, and returns the file name Drive was asked to create;
 * importFromDrive hands a name back as a DriveId. Tests then open the zip or restore it into a
 * fresh database. They check the entries, the rows read back through the DAOs, and the message of
 * the last AlertDialog or toast.
 */
package jp.qualevel.anywherescannerfree.import_export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.EditText;

import com.google.android.gms.drive.CreateFileActivityBuilder;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.OpenFileActivityBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import jp.qualevel.anywherescannerfree.Fixtures;
import jp.qualevel.anywherescannerfree.HomeSearchActivity;
import jp.qualevel.anywherescannerfree.R;
import jp.qualevel.anywherescannerfree.dao.PhotoDao;
import jp.qualevel.anywherescannerfree.dao.ScrapDao;
import jp.qualevel.anywherescannerfree.dao.TagDao;
import jp.qualevel.anywherescannerfree.model.ScrapData;
import jp.qualevel.anywherescannerfree.model.TagData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Export to and import from Google Drive (the stand-in Drive folder), through Home's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportImportTest {

	/**
	 * The application context, shared by the DAOs and by Drive.getFolder, where the exported
	 * archives are written.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void exportSavesBackupZipToDrive() throws Exception {
		HomeSearchActivity home = homeWithScraps();
		// The title carried by Drive's create intent is also the file's name in the folder.
		File zip = new File(Drive.getFolder(context), export(home));

		assertTrue(zip.getName().matches(ExportManager.EXPORT_FILE_NAME_PATTERN));
		ZipFile zipFile = new ZipFile(zip);
		// Each JSON file has a matching .sha1 entry beside it, and the photos are stored as JPEG
		// entries under photos/.
		for (String name : new String[] { "tags.json", "tags.json.sha1", "scraps.json", "scraps.json.sha1",
				"photos.json", "photos.json.sha1", "comment.txt", "photos/1.jpg", "photos/4.jpg" }) {
			assertNotNull(name, zipFile.getEntry(name));
		}
		// The comment typed into the confirm dialog is stored as UTF-8 text in comment.txt.
		assertEquals("before the move", new String(zipFile.getInputStream(zipFile.getEntry("comment.txt")).readAllBytes(), "UTF-8"));
		zipFile.close();
		assertEquals(home.getString(R.string.msg_create_file_to_google_drive_success), message());
		boolean sent = false;
		// Export also writes log lines under the Tracker tag, and sent is true if any one of them
		// mentions both Export and GoogleDrive.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) {
			sent |= item.msg.contains("Export") && item.msg.contains("GoogleDrive");
		}
		assertTrue(sent);
	}

	@Test
	public void importRestoresExportIntoOtherDatabase() throws Exception {
		String name = export(homeWithScraps());

		// Another database, where a tag already holds the id the exported "Travel" had.
		Fixtures.freshDatabase(context);
		addTag("Bills");
		HomeSearchActivity home = Robolectric.buildActivity(HomeSearchActivity.class).setup().get();
		Fixtures.setUpTabHost(home);
		importFromDrive(home, name);

		assertEquals(home.getString(R.string.msg_restore_data_succeed_but_sort_option_failed), message());
		List<TagData> tags = new TagDao(context).findAll();
		// The four defaults, Bills and the imported Travel make six, with Travel appended last
		// under a new id.
		assertEquals(6, tags.size());
		assertEquals("Travel", tags.get(5).getTagName());
		List<ScrapData> scraps = new ScrapDao(context).findAll();
		assertEquals(2, scraps.size());
		// The test does not rely on the order findAll returns scraps in, so Invoice is picked by
		// its title.
		ScrapData invoice = scraps.get(0).getTitle().equals("Invoice") ? scraps.get(0) : scraps.get(1);
		assertEquals("paid in March", invoice.getMemo());
		assertEquals(2, invoice.getTagfirst());
		// The scrap's second tag was remapped to Travel's new id, not kept as the id it had in the
		// export.
		assertEquals(tags.get(5).getId().intValue(), invoice.getTagsecond());
		PhotoDao photoDao = new PhotoDao(context);
		Bitmap photo = photoDao.findById((long) invoice.getPhotoid()).getPhotoBitmap();
		Bitmap thumbnail = photoDao.findById((long) invoice.getThumbnailid()).getPhotoBitmap();
		// Heights of 160 and 40 show that both the photo and its thumbnail came back from the
		// archive.
		assertEquals(160, photo.getHeight());
		assertEquals(40, thumbnail.getHeight());
	}

	@Test
	public void importOfArchiveWithoutAPhotoReportsFailure() throws Exception {
		String name = export(homeWithScraps());
		// The same archive without photos/1.jpg; the checksums cover the JSON files only.
		File zip = new File(Drive.getFolder(context), name);
		ZipFile in = new ZipFile(zip);
		// Every entry except photos/1.jpg is copied into a new zip, which is then renamed over the
		// original so that the import finds it under the same name.
		File cut = new File(zip.getPath() + ".cut");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(cut));
		for (ZipEntry entry : java.util.Collections.list(in.entries())) {
			if (!entry.getName().equals("photos/1.jpg")) {
				out.putNextEntry(new ZipEntry(entry.getName()));
				out.write(in.getInputStream(entry).readAllBytes());
			}
		}
		out.close();
		in.close();
		assertTrue(cut.renameTo(zip));

		Fixtures.freshDatabase(context);
		HomeSearchActivity home = Robolectric.buildActivity(HomeSearchActivity.class).setup().get();
		Fixtures.setUpTabHost(home);
		importFromDrive(home, name);
		assertEquals(home.getString(R.string.error_restore_data_by_photo), message());
	}

	@Test
	public void importRefusesForeignZipAndMissingFile() throws Exception {
		Fixtures.freshDatabase(context);
		HomeSearchActivity home = Robolectric.buildActivity(HomeSearchActivity.class).setup().get();
		File drive = Drive.getFolder(context);
		drive.mkdirs();
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(drive, "20240101_120000.zip")));
		// Every part is there; only the checksums do not match.
		for (String name : new String[] { "tags.json", "scraps.json", "photos.json" }) {
			out.putNextEntry(new ZipEntry(name));
			out.write("[]".getBytes("UTF-8"));
			out.putNextEntry(new ZipEntry(name + ".sha1"));
			out.write("0000".getBytes("UTF-8"));
		}
		out.close();

		importFromDrive(home, "20240101_120000.zip");
		// A checksum mismatch is reported by a toast, and nothing is restored: the four default
		// tags remain.
		assertEquals(home.getString(R.string.error_not_match_export_file), ShadowToast.getTextOfLatestToast());
		assertEquals(4, new TagDao(context).getCount());

		// A name with no file behind it fails earlier, at the download step, and reports through a
		// dialog instead.
		importFromDrive(home, "missing.zip");
		assertEquals(home.getString(R.string.error_download_file_from_google_drive), message());
	}

	/** A database with a tag "Travel" and two scraps, shown on Home. */
	private HomeSearchActivity homeWithScraps() {
		Fixtures.freshDatabase(context);
		// Travel's id is whatever save assigns after the four defaults, and it fills Invoice's
		// second slot.
		int travel = addTag("Travel").getId().intValue();
		// Invoice gets tag 2 and Travel, while Letter gets tag 3 only.
		Fixtures.addScrap(context, "Invoice", "paid in March", 2, travel, 0);
		Fixtures.addScrap(context, "Letter", "from the bank", 3, 0, 0);
		return Robolectric.buildActivity(HomeSearchActivity.class).setup().get();
	}

	private TagData addTag(String name) {
		TagData tag = new TagData();
		tag.setTagName(name);
		tag.setTagnum(4);
		// save returns the stored tag, so callers can read the id it was given.
		return new TagDao(context).save(tag);
	}

	/** Menu Export, OK on the confirm dialog, OK on Drive's create screen; the name saved. */
	private String export(HomeSearchActivity home) {
		// clickMenuItem takes an item id: 3 starts export here and 4 starts import below.
		shadowOf(home).clickMenuItem(3);
		idle();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) confirm.findViewById(R.id.edit_comment)).setText("before the move");
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(CreateFileActivityBuilder.ACTION_CREATE_FILE, request.intent.getAction());
		// RESULT_OK with no data answers Drive's create screen as if the user had confirmed it.
		shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, null);
		idle();
		// The file name is read from the request's title extra.
		return request.intent.getStringExtra("title");
	}

	/** Menu Import, then Drive's open screen answers with the named file. */
	private void importFromDrive(HomeSearchActivity home, String name) {
		shadowOf(home).clickMenuItem(4);
		idle();
		IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(OpenFileActivityBuilder.ACTION_OPEN_FILE, request.intent.getAction());
		shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK,
				new Intent().putExtra(OpenFileActivityBuilder.EXTRA_RESPONSE_DRIVE_ID, new DriveId(name)));
		idle();
	}

	private String message() {
		// This reads whichever AlertDialog was shown last, so it must be called right after the
		// step whose outcome it checks.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
