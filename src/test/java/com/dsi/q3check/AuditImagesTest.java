/*
 * Checks, from end to end, that audit photos and the drawn signature reach the server with the
 * right image types. Each test opens a new audit, attaches an image, and calls send. send clicks
 * Send and then runs the background queue directly, so the stored audit can be read from the stub
 * server's store. image asserts that exactly one image was stored, with the expected type, and
 * returns the bytes of the saved file.
 */
package com.dsi.q3check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import com.dsi.q3check.communication.BackgroundCommService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

public class AuditImagesTest extends AppTestBase {

	/** Sends the form and the queue; the audit the stand-in stored. */
	private JSONObject send() throws Exception {
		click("Send");
		// The service is built and SendQueue is called on the test thread, so the queued audit is
		// posted before the store is read.
		Robolectric.buildService(BackgroundCommService.class).create().get().SendQueue();
		JSONArray audits = server.store.getJSONArray("audits");
		return audits.getJSONObject(audits.length() - 1);
	}

	/** The one image stored with audit a, of type nType, and its file. */
	private byte[] image(JSONObject a, int nType) throws Exception {
		JSONObject img = a.getJSONArray("Images").getJSONObject(0);
		assertEquals(1, a.getJSONArray("Images").length());
		assertEquals(nType, img.getInt("Type"));
		// Only the last path segment of the image URL is used, and it is looked up in the stub
		// server's file directory.
		return Files.readAllBytes(new File(server.fileDir, new File(img.getString("URL")).getName()).toPath());
	}

	@Test
	public void anAnswerTheRulesNameIsSentOnlyWithItsPhoto() throws Exception {
		newAudit("Northfield Offices", "Annex");
		// required below code 3: code 1 needs a photo, code 4 does not
		answer("Bins are emptied", 0);
		answer("Gates are locked", 3);
		click("Send");
		assertTrue(shows("A photo of the answer to \"Bins are emptied\" is required."));
		click("OK");
		// The photo must be requested with REQUEST_AUDIT_PHOTO so the app attaches it to the
		// answer that needs it.
		assertEquals(MainActivity.REQUEST_AUDIT_PHOTO, takePhoto("Attach photo to the answer", () -> activity.photoFile));
		JSONObject a = send();
		assertEquals("jpeg", new String(image(a, 3)));
		assertEquals(15001, a.getJSONArray("Images").getJSONObject(0).getInt("QuestionID"));
	}

	@Test
	public void aPhotoOfTheAuditIsSentAndShownWithThePastAudit() throws Exception {
		newAudit("Northfield Offices", "Annex");
		takePhoto("Attach photo to the audit", () -> activity.photoFile);
		JSONObject a = send();
		assertEquals("jpeg", new String(image(a, 1)));
		click("OK");
		click("Audits");
		// The past audit's row shows the date, the object and the score, joined by two spaces.
		clickItem(a.getString("Date") + "  Annex  0%");
		assertTrue(shows(server.Url() + a.getJSONArray("Images").getJSONObject(0).getString("URL")));
	}

	@Test
	public void theSignatureDrawnIsSentAsAPng() throws Exception {
		newAudit("Northfield Offices", "Annex");
		View pad = activity.viewSignature;
		int[] arActions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < 3; i++)
			assertTrue(pad.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, arActions[i], 10 + i * 40, 10 + i * 20, 0)));
		JSONObject a = send();
		// Bytes 1 to 3 of any PNG file spell "PNG", so this checks the format without decoding the
		// image.
		assertEquals("PNG", new String(image(a, 2), 1, 3));
		assertEquals(0, a.getJSONArray("Images").getJSONObject(0).getInt("Index"));
	}
}
