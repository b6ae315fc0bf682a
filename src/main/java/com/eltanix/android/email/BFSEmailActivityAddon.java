/*
 * Wraps an outgoing message and hands it to whichever app the user picks from a system chooser.
 * The caller fills an Email, then calls sendEmail on an addon attached to an activity. The
 * lifecycle and key hooks do nothing, and the key hooks return false so the activity's own key
 * handling still runs.
 */
package com.eltanix.android.email;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.KeyEvent;

import com.eltanix.android.engine.app.BFSActivityAddon;

import java.util.ArrayList;

public class BFSEmailActivityAddon extends BFSActivityAddon
{
	public final static String NAME = "BFSEmailApplicationAddon";

	/**
	 * Mutable message holder that sendEmail reads directly. The body defaults to empty plain text,
	 * and the recipients and attachment stay null until they are set.
	 */
	public static class Email
	{
		private boolean 			m_isHTML;
		private String				m_subject;
		private String				m_body;
		private ArrayList<String>	m_toRecipients;
		private Uri					m_attachmentURI;

		public Email()
		{
			// Defaults
			m_isHTML = false;
			m_subject = "";
			m_body = "";
			m_toRecipients = null;
			m_attachmentURI = null;
		}

		public void setSubject(String subject)
		{
			m_subject = subject;
		}

		/**
		 * The plain and HTML setters share one body field, so whichever is called last decides
		 * both the text and the MIME type.
		 */
		public void setPlainTextBody(String body)
		{
			m_body = body;
			m_isHTML = false;
		}

		public void setHTMLBody(String body)
		{
			m_body = body;
			m_isHTML = true;
		}

		public void setAttachmentURI(Uri uri)
		{
			m_attachmentURI = uri;
		}

		/**
		 * The list is created on the first add, so an Email with no recipients sends no recipient
		 * extra at all.
		 */
		public void addToRecipient(String recipientEmail)
		{
			if (m_toRecipients == null)
				m_toRecipients = new ArrayList<String>();

			m_toRecipients.add(recipientEmail);
		}
	}

	public BFSEmailActivityAddon(Activity activity)
	{
		super(activity);
	}

	@Override
	public String getName() { return NAME; }

	@Override
	public AddonType getType() { return AddonType.Other; }

	@Override
	public void onCreate() { }

	@Override
	public void onStart() { }

	@Override
	public void onStop() {}

	@Override
	public void onPause() { }

	@Override
	public void onResume() { }

	@Override
	public void onDestroy() { }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) { }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { return false; }

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) { return false; }

	/**
	 * Returns true once the chooser has been started, and false only when no activity could take
	 * it.
	 */
	public boolean sendEmail(Email email)
	{
		boolean retVal = false;

		Intent i = new Intent(Intent.ACTION_SEND);
		if (email.m_isHTML)
			i.setType("text/html");
		else
			i.setType("text/plain");

		if (email.m_toRecipients != null)
			i.putExtra(Intent.EXTRA_EMAIL, email.m_toRecipients.toArray(new String[0]));

		i.putExtra(Intent.EXTRA_SUBJECT, email.m_subject);
		// HTML bodies are passed as styled text from Html.fromHtml rather than as the raw markup.
		i.putExtra(Intent.EXTRA_TEXT, email.m_isHTML ? Html.fromHtml(email.m_body) : email.m_body);

		if (email.m_attachmentURI != null)
			i.putExtra(Intent.EXTRA_STREAM, email.m_attachmentURI);

		try
		{
			m_activity.startActivity(Intent.createChooser(i, "Send mail..."));
			retVal = true;
		}
		catch (ActivityNotFoundException e)
		{
		}

		return retVal;
	}
}
