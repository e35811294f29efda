/*
 * Robolectric tests drive the app's launcher activity against a local HTTP service on 127.0.0.1.
 * startService starts that service on a free port and puts its address in the urly.server property
 * before any test launches an activity, and stopService undoes both. Each test launches through
 * the manifest, types, pastes or shares a link, clicks and idles the main looper, then checks
 * fields, button states, the clipboard and the latest toast. Expected short links come from asking
 * the same service directly.
 */
package fi.bridera.urly;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.net.Uri;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.UrlyService;

@RunWith(RobolectricTestRunner.class)
public class UrlyMainTest {
	private static final String LINK = "https://example.com/a?b=c&d=e";
	private final Context context = RuntimeEnvironment.getApplication();
	private final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
	private UrlyService service;

	@Before
	public void startService() throws Exception {
		// Port 0 lets the system pick a free port, and address() reports the port actually bound.
		service = new UrlyService(0);
		System.setProperty("urly.server", service.address());
		// doInBackground runs at once; onPostExecute waits for the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopService() {
		service.stop();
		System.clearProperty("urly.server");
	}

	/** Starts the activity that the manifest resolves for the intent, as Android does. */
	private ActivityController<? extends Activity> launch(Intent intent) throws Exception {
		// resolveActivity returns null when no activity matches the intent, so this line then
		// throws a NullPointerException and the test fails.
		String name = context.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
	}

	private ActivityController<? extends Activity> open() throws Exception {
		return launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
	}

	private static Intent share(String type, String text) {
		return new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_TEXT, text);
	}

	private static void click(Activity activity, int id) {
		// checkedPerformClick returns performClick's result, so the assertion fails when the click
		// is not handled. Idling the main looper then runs posted work such as onPostExecute.
		assertTrue(shadowOf((View) activity.findViewById(id)).checkedPerformClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String shorten(Activity activity, String link) {
		((TextView) activity.findViewById(R.id.editTextOriginal)).setText(link);
		click(activity, R.id.btnShorten);
		// Because doInBackground runs on the calling thread and click idles the looper, the result
		// is already on screen when it is read here.
		return text(activity, R.id.txtShortened);
	}

	/** The short link that the service itself gives for the link. */
	private String shortLinkFor(String link) throws Exception {
		// The service keeps one code per link, so asking for a link the app already sent returns
		// the same code rather than a new one.
		try (InputStream in = new URL(service.address() + "/api/shorten/?url=" + URLEncoder.encode(link, "UTF-8")).openStream()) {
			return "https://urly.fi/" + new String(in.readAllBytes());
		}
	}

	private static void assertIdle(Activity activity, boolean copyOn) {
		// Idle means the progress bar is hidden, shorten is enabled, and copy is enabled only when
		// copyOn says so.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
		assertTrue(activity.findViewById(R.id.btnShorten).isEnabled());
		assertEquals(copyOn, activity.findViewById(R.id.btnCopy).isEnabled());
	}

	private void assertToast(int id) {
		// Only the latest toast is compared, so each check must directly follow the action that
		// raised it.
		assertEquals(context.getString(id), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void opensWithToolbarAsActionBar() throws Exception {
		UrlyMain main = (UrlyMain) open().get();
		assertEquals("Urly", main.getSupportActionBar().getTitle());
		assertIdle(main, false);
	}

	@Test
	public void pasteIsOfferedOnlyForPlainTextAndStylesAreStripped() throws Exception {
		ActivityController<? extends Activity> controller = open();
		Activity main = controller.get();
		assertFalse(main.findViewById(R.id.btnPaste).isEnabled());
		// A raw URI clip is not plain text, so paste must stay off after the clipboard is
		// rechecked across pause and resume.
		clipboard.setPrimaryClip(ClipData.newRawUri("link", Uri.parse(LINK)));
		controller.pause().resume();
		assertFalse(main.findViewById(R.id.btnPaste).isEnabled());

		SpannableString styled = new SpannableString(LINK);
		// Style 1 is bold, set over the first five characters.
		styled.setSpan(new StyleSpan(1), 0, 5, 0);
		clipboard.setPrimaryClip(ClipData.newPlainText("link", styled));
		controller.pause().resume();
		click(main, R.id.btnPaste);
		// toString drops spans, so this equality alone cannot show that styles were stripped. The
		// span count below does.
		assertEquals(LINK, text(main, R.id.editTextOriginal));
		// The field's own paste keeps the styles, and the TextWatcher strips them.
		EditText field = main.findViewById(R.id.editTextOriginal);
		field.onTextContextMenuItem(android.R.id.paste);
		assertEquals(0, field.getText().getSpans(0, field.length(), StyleSpan.class).length);
	}

	@Test
	public void clearEmptiesTheField() throws Exception {
		Activity main = open().get();
		((TextView) main.findViewById(R.id.editTextOriginal)).setText(LINK);
		click(main, R.id.btnClear);
		assertEquals("", text(main, R.id.editTextOriginal));
	}

	@Test
	public void shortenShowsTheServiceCodeOfEachLink() throws Exception {
		Activity main = open().get();
		String first = shorten(main, LINK);
		// Arguments run left to right. The direct request gives the new link code "2", after the
		// app's first link took "1", and the app then gets that stored "2".
		assertEquals(shortLinkFor(LINK + "f"), shorten(main, LINK + "f"));
		assertEquals(shortLinkFor(LINK), first);
		assertIdle(main, true);
	}

	@Test
	public void refusedLinksAndFailedRequestsToastAndGiveShortenBack() throws Exception {
		UrlyMain main = (UrlyMain) open().get();
		shorten(main, "example.com");
		assertToast(R.string.invalid_url);
		// Mixed case and a www prefix must still be seen as a link that is already shortened.
		shorten(main, "https://www.URLY.fi/abc");
		assertToast(R.string.already_shortened);
		assertNull(main.shortenerTask);
		// With the service stopped, the request fails, nothing is shown and copy stays disabled.
		service.stop();
		assertEquals("", shorten(main, LINK));
		assertToast(R.string.error_while_shortening);
		assertIdle(main, false);
	}

	@Test
	public void copyPutsTheShortLinkOnTheClipboard() throws Exception {
		Activity main = open().get();
		String shortLink = shorten(main, LINK);
		click(main, R.id.btnCopy);
		assertEquals(shortLink, clipboard.getPrimaryClip().getItemAt(0).getText());
		assertToast(R.string.toast_copied);
	}

	@Test
	public void sharedTextIsShortenedAndOtherTypesRefused() throws Exception {
		Activity main = launch(share("text/plain", LINK)).get();
		// The shortening started at launch shows its result only once the main looper idles.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LINK, text(main, R.id.editTextOriginal));
		assertEquals(shortLinkFor(LINK), text(main, R.id.txtShortened));
		launch(share("image/png", null));
		assertToast(R.string.shared_type_unsupported);

		// A share while Urly is open reaches onNewIntent.
		ActivityController<? extends Activity> controller = open();
		// newIntent delivers the share to the running activity instead of starting another one.
		controller.newIntent(share("text/plain", LINK + "f"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(shortLinkFor(LINK + "f"), text(controller.get(), R.id.txtShortened));
	}
}
