/*
 * Takes a link that is typed, pasted or shared from another app, checks it, and shortens it
 * through UrlShortener. Shorten is disabled as soon as it is pressed. It comes back on after a
 * failed check, or from one of the two listener callbacks once the background request ends, so at
 * most one request runs from the button at a time. onCreate, onResume and onNewIntent each examine
 * the current intent for a share. The paste button's state is recomputed on create and resume,
 * since the clipboard can change while the activity is away.
 */
package fi.bridera.urly;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class UrlyMain extends AppCompatActivity implements ShortenerCallbackListener {
	/**
	 * Replaced by a new task on every started request, since an AsyncTask can be executed only
	 * once.
	 */
	UrlShortener shortenerTask = null;
	ClipboardManager clipboard;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_urly_main);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

		final EditText editText = (EditText) findViewById(R.id.editTextOriginal);
		editText.addTextChangedListener(new TextWatcher() {
			// Strip any formatting spans carried over from pasted text
			public void afterTextChanged(Editable s) {
				CharacterStyle[] spans = s.getSpans(0, s.length(), CharacterStyle.class);
				for (CharacterStyle span : spans) {
					s.removeSpan(span);
				}
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		checkIfPastePossible();
		checkIfShared();
	}

	private void checkIfShared() {
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();
		// A launcher start has no ACTION_SEND, so nothing happens. A send of any type other than
		// text/plain only shows a toast.
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			if ("text/plain".equals(type)) {
				String textToShorten = intent.getStringExtra(Intent.EXTRA_TEXT);
				if (textToShorten != null) {
					EditText editText = (EditText) findViewById(R.id.editTextOriginal);
					editText.setText(textToShorten);
					// Starts shortening at once; shortenClick does not use its view argument, so
					// null is accepted. Shorten is off while a request runs, so the same share seen
					// again by onResume starts no second one.
					if (findViewById(R.id.btnShorten).isEnabled())
						shortenClick(null);
				}
			} else
				showToast(getStringResourceByName("shared_type_unsupported"));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
		return false;
	}


	public void checkIfPastePossible() {
		final Button pasteButton = (Button) findViewById(R.id.btnPaste);
		// Paste is enabled only when a primary clip exists and its description lists text/plain.
		if (!clipboard.hasPrimaryClip())
			pasteButton.setEnabled(false);
		else if (!clipboard.getPrimaryClipDescription().hasMimeType("text/plain"))
			pasteButton.setEnabled(false);
		else
			pasteButton.setEnabled(true);
	}

	public void pasteClick(View view) {
		EditText editText = (EditText) findViewById(R.id.editTextOriginal);
		if (clipboard.hasPrimaryClip()) {
			if (clipboard.getPrimaryClipDescription().hasMimeType("text/plain")) {
				// Only the clip's first item is used. coerceToText turns an item that holds, for
				// example, a URI into text.
				ClipData.Item clipItem = clipboard.getPrimaryClip().getItemAt(0);
				String pasteData = clipItem.coerceToText(this).toString();
				editText.setText(pasteData);
			}
		}
	}

	public void clearClick(View view) {
		EditText editText = (EditText) findViewById(R.id.editTextOriginal);
		editText.setText("");
	}

	private boolean isUrlyLink(String link) {
		String lowercaseLink = link.toLowerCase();
		return lowercaseLink.matches("^(http|https)://(www.)?urly.fi.*$");
	}

	public void shortenClick(View view) {
		EditText editText = (EditText) findViewById(R.id.editTextOriginal);
		TextView textView = (TextView) findViewById(R.id.txtShortened);
		final Button shortenButton = (Button) findViewById(R.id.btnShorten);
		// The old result is cleared and Shorten disabled before validating. Each rejected path
		// below turns Shorten back on itself, while a started request leaves it off until a
		// callback arrives.
		textView.setText("");
		shortenButton.setEnabled(false);
		String url = editText.getText().toString();
		if (URLUtil.isValidUrl(url)) {
			if (!isUrlyLink(url)) {
				startProgress();
				shortenerTask = new UrlShortener();
				shortenerTask.setCallbackListener(this);
				shortenerTask.execute(url);
			} else {
				showToast(getStringResourceByName("already_shortened"));
				shortenButton.setEnabled(true);
			}
		} else {
			showToast(getStringResourceByName("invalid_url"));
			shortenButton.setEnabled(true);
		}
	}

	public void copyClick(View view) {
		TextView textView = (TextView) findViewById(R.id.txtShortened);
		// Copies whatever txtShortened currently shows, under the clip label "Shortened URL".
		ClipData clip = ClipData.newPlainText("Shortened URL", textView.getText().toString());
		clipboard.setPrimaryClip(clip);
		showToast(getStringResourceByName("toast_copied"));
	}

	private void showToast(String message) {
		Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	private String getStringResourceByName(String aString) {
		String packageName = getPackageName();
		// Resolves the string by name at run time, so the name has to match a string resource in
		// this package.
		int resId = getResources().getIdentifier(aString, "string", packageName);
		return getString(resId);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void shortenerCallback(String result) {
		final Button copyButton = (Button) findViewById(R.id.btnCopy);
		final Button shortenButton = (Button) findViewById(R.id.btnShorten);
		TextView textView = (TextView) findViewById(R.id.txtShortened);
		if (result != null) {
			textView.setText("https://urly.fi/" + result);
			copyButton.setEnabled(true);
			stopProgress();
		}
		shortenButton.setEnabled(true);
	}

	@Override
	public void shortenerFailedCallback() {
		// txtShortened was already cleared in shortenClick, so after a failure it stays empty, and
		// the copy button's state is left unchanged.
		stopProgress();
		showToast(getStringResourceByName("error_while_shortening"));
		final Button shortenButton = (Button) findViewById(R.id.btnShorten);
		shortenButton.setEnabled(true);
	}

	private void stopProgress() {
		ProgressBar mProgress;
		mProgress = (ProgressBar) findViewById(R.id.progressBar);
		mProgress.setIndeterminate(false);
		// INVISIBLE rather than GONE keeps the bar's space in the layout, so the views around it
		// do not shift.
		mProgress.setVisibility(View.INVISIBLE);
	}

	private void startProgress() {
		ProgressBar mProgress;
		mProgress = (ProgressBar) findViewById(R.id.progressBar);
		// An indeterminate bar is used because the request reports no progress, only completion.
		mProgress.setIndeterminate(true);
		mProgress.setVisibility(View.VISIBLE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Both checks run again because the clipboard and the intent can change while the activity
		// is in the background.
		checkIfPastePossible();
		checkIfShared();
	}

	@Override
	public void onNewIntent (Intent intent) {
		super.onNewIntent(intent);
		// checkIfShared reads getIntent, so without setIntent it would keep seeing the intent that
		// first started the activity instead of the new share.
		setIntent(intent);
		checkIfShared();
	}
}
