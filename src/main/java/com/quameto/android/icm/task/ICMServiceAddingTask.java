package com.quameto.android.icm.task;

import android.content.Context;
import android.util.Log;

import com.quameto.android.icm.utils.TrackerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.sourceforge.cardme.engine.VCardEngine;
import net.sourceforge.cardme.vcard.VCard;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses the import XML file twice. The first pass finds the source device and its contact count.
 * The second pass turns each contact into a VCard and hands it to the save helper, which saves on
 * an executor thread.
 */
public class ICMServiceAddingTask implements Runnable {

	private static final String TAG = "ICMServiceAddingTask";

	private ICMServiceAddingTaskHandler mTaskHandler = null;
	private File mFileToParse = null;
	private ICMServiceSaveHelper mSaveHelper = null;
	private Future<?> mSaveHelperFuture = null;
	private String mDeviceName;
	private int mContactsFoundInContent;
	private int mContactsAdded;
	private ThreadPoolExecutor mExecutor;
	private Context mContext;

	public ICMServiceAddingTask(Context context, ThreadPoolExecutor executor, File fileToParse,
								ICMServiceAddingTaskHandler taskHandler) {
		mFileToParse = fileToParse;
		mTaskHandler = taskHandler;
		// saveListener is an instance field initialiser and has already run before the constructor
		// body, so it is not null here.
		mSaveHelper = new ICMServiceSaveHelper(context, saveListener);
		mExecutor = executor;
		mContext = context;
	}

	@Override
	public void run() {
		// Renames whichever thread runs the task; the old name is not restored.
		Thread.currentThread().setName(TAG);
		if (mTaskHandler != null) {
			mTaskHandler.onStart();
		}
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// The handlers compare localName, which the parser reports only when namespace-aware.
			factory.setNamespaceAware(true);
			SAXParser sp = factory.newSAXParser();
			XMLReader reader = sp.getXMLReader();

			// Both timings are measured from this point, so the "parser" timing includes the
			// source-info pass.
			long start = System.currentTimeMillis();

			// FIRST PASS, GET SOURCE INFO ONLY
			try (FileInputStream in = new FileInputStream(mFileToParse)) {
				// The handlers swap themselves on this reader and end the pass early by throwing
				// SAXEnoughInformationException, which is caught here.
				sp.parse(new InputSource(in), new SourceHandler(reader));
			} catch (SAXEnoughInformationException e) {
				//Expected way to stop parsing
			}

			long duration = System.currentTimeMillis() - start;
			TrackerUtils.sendTiming(mContext, "icm_service", duration, "source_info", null);
			if (mTaskHandler != null) {
				// If neither gsmCard nor result was seen, the device name is still null and the
				// count is 0.
				mTaskHandler.onSourceInfo(mDeviceName, mContactsFoundInContent);
			}

			// SECOND PASS, PROCESS VCARDS
			int originalPriority = Thread.currentThread().getPriority();
			try (FileInputStream in = new FileInputStream(mFileToParse)) {
				// The saver starts before parsing, so cards are saved while later ones are still
				// being parsed. From here on, the finally block has a future to wait on.
				mSaveHelperFuture = mExecutor.submit(mSaveHelper);
				
				// Make saving more important than parsing.
				Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
				
				sp.parse(new InputSource(in), new XMLHandler(reader));

			} catch (SAXEnoughInformationException e) {
				//Expected way to stop parsing

			} finally {
				// Done parsing, return priority to original.
				Thread.currentThread().setPriority(originalPriority);
			}

			duration = System.currentTimeMillis() - start;
			TrackerUtils.sendTiming(mContext, "icm_service", duration, "parser", null);

		} catch (SAXException e) {
			e.printStackTrace();
			if (mTaskHandler != null) {
				mTaskHandler.onError(e);
			}

		} catch (ParserConfigurationException e) {
			if (mTaskHandler != null) {
				mTaskHandler.onError(e);
			}

		} catch (IOException e) {
			if (mTaskHandler != null) {
				mTaskHandler.onError(new SAXIOException(e));
			}

		} finally {
			// Runs on every path, including errors, so the saver is always told parsing is over
			// before onFinish.
			doneParsingWaitForSaveHelperToFinish();
			if (mTaskHandler != null) {
				mTaskHandler.onFinish();
			}
		}
	}

	/**
	 * Blocks until the save helper's task has completed, or returns at once if it was never
	 * submitted.
	 */
	private void doneParsingWaitForSaveHelperToFinish() {
		// If we failed before the FutureTask was initialized, just return.
		if (mSaveHelperFuture == null) {
			return;
		}
		// The {@link mSaveHelper} is runnable and needs to be triggered to
		// indicate the upstream is done adding items.
		mSaveHelper.doneAddingVcards();

		// Wait for the mSaveHelper to have executed through the end of it's
		// cycle before returning.
		while (!mSaveHelperFuture.isDone()) {
			// Interrupts and task failures are swallowed, and the loop retries until the future
			// reports done.
			try {
				mSaveHelperFuture.get();
			} catch (InterruptedException e) {
			} catch (ExecutionException e) {
			}
		}
	}

	/**
	 * Listener for all the handling of VCards from the XML.
	 * 
	 * <p>These events are triggered from the save helper's thread.
	 */
	private ICMServiceSaveHelper.ICMServiceSaveListener saveListener = new ICMServiceSaveHelper.ICMServiceSaveListener() {

		@Override
		public void onDoneProcessingVCards(int totalVCards) {
			if (mTaskHandler != null)
				mTaskHandler.onDoneAddingVcards(totalVCards,
						mContactsFoundInContent);
		}

		@Override
		public void onProcessedVCards(int vcardAdded) {
			// Runs on the save helper's thread and reports a running total; for example, batches
			// of 10 and then 5 report 10, then 15.
			mContactsAdded += vcardAdded;
			if (mTaskHandler != null)
				mTaskHandler.onVCardsAdded(mContactsAdded);
		}

		@Override
		public void onErrorProcessingVCards(Throwable t) {
			if (mTaskHandler != null)
				mTaskHandler.onError(t);
		}
	};

	/**
	 * The SourceHandler is the first parser to parse through the file
	 * and get some of the basic information that is needed by the caller.
	 */
	private class SourceHandler extends DefaultHandler {

		private XMLReader mReader;

		public SourceHandler(XMLReader reader) {
			mReader = reader;
		}

		@Override
		public void startDocument() throws SAXException {
			// The count restarts per parse. The second pass does not use this handler, so the
			// count keeps its first-pass total.
			mContactsFoundInContent = 0;
		}

		@Override
		public void startElement(String uri, String localName, String name,
								Attributes attrs) throws SAXException {
			if (localName == null)
				return;
			// <gsmCard> signifies the start of the GSM imported vcards.
			if (localName.equalsIgnoreCase("gsmCard")) {
				mDeviceName = "GSM";
				// From here the reader sends events to the new handler; this handler sees no more
				// of them.
				mReader.setContentHandler(new GSMSourceHandler());
			}
			// <result> signifies the start of the Bluetooth imported vcards.
			else if (localName.equalsIgnoreCase("result")) {
				mDeviceName = "Bluetooth";
				mReader.setContentHandler(new BluetoothSourceHandler());
			}
		}
	}

	/**
	 * Parser for the <gsmCard> elements in the XML file.
	 * 
	 * <br>GSM data has one main element, <contactMap> that will then be inside
	 * which are contents that have a <contact> that are the elements of the VCards.
	 */
	private class GSMSourceHandler extends DefaultHandler {

		private boolean inContactMapElement = false;
		private boolean inContactElement = false;

		@Override
		public void startElement(String uri, String localName, String name,
								Attributes attrs) throws SAXException {
			// Null local means it's not a gsmCard element. Do nothing.
			if (localName == null)
				return;

			// XML: <contactMap>
			// Stored as Variable: inContactMapElement
			if (localName.equalsIgnoreCase("contactMap")) {
				inContactMapElement = true;
			}// XML: <contact>
				// Stored as Variable: inContactElement
			else if (inContactMapElement && localName.equalsIgnoreCase("contact")) {
				inContactElement = true;
			}// XML: <number>
			else if (inContactMapElement && inContactElement && localName.equalsIgnoreCase("number")) {
				// Counts each <number> inside a <contact>, so a contact with two numbers counts
				// twice and one with none is not counted.
				mContactsFoundInContent++;
			}
		}

		@Override
		public void endElement(String uri, String localName, String name)
				throws SAXException {
			if (localName == null)
				return;
			//XML: <contactMap>
			// Stored as Variable: inContactMapElement
			if (inContactMapElement && localName.equalsIgnoreCase("contactMap")) {
				// The end of contactMap ends the first pass; anything after it is never read.
				throw new SAXEnoughInformationException();
			}
			// XML: <contact>
			// Stored as Variable: inContactElement
			else if (inContactMapElement && inContactElement && localName.equalsIgnoreCase("contact")) {
				inContactElement = false;
			}
		}
	}

	private class BluetoothSourceHandler extends DefaultHandler {

		private StringBuilder deviceNameBuilder = new StringBuilder();
		private boolean gotDeviceName = false;
		private boolean shouldParseNameElement = false;
		private boolean inNameElement = false;

		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attrs) throws SAXException {
			if (localName == null)
				return;
			// <vcard>
			if (localName.equalsIgnoreCase("vcard")) {
				// The vcard check comes before gotDeviceName so that every <vcard> is counted,
				// even after the name is known.
				mContactsFoundInContent++;
			} else if (gotDeviceName) {
				// we got what we want, don't bother with the rest
				return;
			}
			// <device>
			else if (localName.equalsIgnoreCase("device")) {
				shouldParseNameElement = true; // we got to device element
			}
			// <name>
			else if (shouldParseNameElement && localName.equalsIgnoreCase("name")) {
				inNameElement = true;
				// Only the first <name> after <device> is kept; gotDeviceName then stops any
				// further matching.
				deviceNameBuilder.setLength(0);
			}
		}

		@Override
		public void endElement(String uri, String localName, String name) throws SAXException {
			if (localName == null)
				return;
			// </contacts>
			if (localName.equalsIgnoreCase("contacts")) {
				// </contacts> ends the pass, so a vcard after it is not counted.
				throw new SAXEnoughInformationException();
			}

			if (!inNameElement)
				return;

			// </name>
			if (localName != null && localName.equalsIgnoreCase("name")) {
				inNameElement = false;
				shouldParseNameElement = false;
				gotDeviceName = true;
				// Text may arrive in several chunks, hence the builder. Trimming turns "\n  Phone
				// \n" into "Phone".
				mDeviceName = deviceNameBuilder.toString().trim();
			}
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			if (!inNameElement)
				return;
			deviceNameBuilder.append(ch, start, length);
		}
	}

	/**
	 * The XMLHandler is the second parser to parse through the file
	 * and it is the actual parsing through all of the VCards.
	 */
	private class XMLHandler extends DefaultHandler {

		private XMLReader mReader;

		public XMLHandler(XMLReader reader) {
			mReader = reader;
		}

		@Override
		public void startElement(String uri, String localName, String name, Attributes attrs) throws SAXException {
			if (localName == null) {
				return;
			}
			// <gsmCard> signifies the start of the GSM imported vcards.
			if (localName.equalsIgnoreCase("gsmCard")) {
				mReader.setContentHandler(new GSMXMLHandler());
			}
			// <result> signifies the start of the Bluetooth imported vcards.
			else if (localName.equalsIgnoreCase("result")) {
				mReader.setContentHandler(new BluetoothXMLHandler());
			}
		}
	}

	/**
	 * Handler to specifically parse through GSM VCards
	 */
	private class GSMXMLHandler extends DefaultHandler {
		/**
		 * Templates for vCard 2.1 text. For example, name "Ann" then number "123" give
		 * "BEGIN:VCARD\nVERSION:2.1\nN:;Ann;;;\nTEL:123\nEND:VCARD", with the name in the
		 * given-name slot of N.
		 */
		private static final String BEGIN_VCARD = "BEGIN:VCARD\nVERSION:2.1\n";
		private static final String END_VCARD = "END:VCARD";
		private static final String N_VCARD = "N:;%s;;;\n";
		private static final String TEL_VCARD = "TEL:%s\n";

		private boolean inContactMapElement = false;
		private boolean inContactElement = false;
		private boolean inNameElement = false;
		private boolean inPhoneNumberElement = false;
		private boolean hasNumberElement = false;// <number> is required, if it
													// doesn't have one, don't
													// add to vcard.

		private StringBuilder vcardBuilder = new StringBuilder();
		private StringBuilder elementBuilder = new StringBuilder();
		private VCardEngine vCardEngine = new VCardEngine();

		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attrs) throws SAXException {
			// Null local means it's not a gsmCard element. Do nothing.
			if (localName == null)
				return;

			// XML: <contactMap>
			// Stored as Variable: inContactMapElement
			if (localName.equalsIgnoreCase("contactMap")) {
				inContactMapElement = true;
			}// XML: <contact>
				// Stored as Variable: inContactElement
			else if (inContactMapElement && localName.equalsIgnoreCase("contact")) {
				inContactElement = true;
				// Reset for each contact so that a number in one contact never carries into the
				// next.
				hasNumberElement = false;
				vcardBuilder.setLength(0);
				vcardBuilder.append(BEGIN_VCARD);
			}//XML: <phoneNumber>, <name> or <number>
			else if (inContactMapElement && inContactElement) {
				// XML: <phoneNumber>
				if (localName.equalsIgnoreCase("phoneNumber")) {
					elementBuilder.setLength(0);
					inPhoneNumberElement = true;
				}
				// XML: <name>
				else if (localName.equalsIgnoreCase("name")) {
					elementBuilder.setLength(0);
					inNameElement = true;
				}
				else if (localName.equalsIgnoreCase("number")) {
					hasNumberElement = true;
				}
			}
		}

		@Override
		public void endElement(String uri, String localName, String name)
				throws SAXException {
			if (localName == null)
				return;

			// XML: </contactMap>
			// Stored as Variable: inContactMapElement
			if (localName.equalsIgnoreCase("contactMap")) {
				// All contacts have been successfully parsed.
				throw new SAXEnoughInformationException();
			}
			// XML: </contact>
			// Stored as Variable: inContactElement
			else if (inContactMapElement && inContactElement && localName.equalsIgnoreCase("contact")) {
				inContactElement = false;
				vcardBuilder.append(END_VCARD);
				// A contact without a <number> element is dropped, even if it has a phoneNumber.
				if (hasNumberElement) {
					String vcardString = vcardBuilder.toString();
					VCard card;
					try {
						card = vCardEngine.parse(vcardString);
					}
					catch (IOException e) {
						String msg = "Exception parsing GSMXML vcard with string: " + vcardString;
						Log.d(TAG, msg, e);
						TrackerUtils.sendException(mContext, new Exception(msg, e));
						// A card that fails to parse is logged and reported, then skipped; parsing
						// goes on with the next contact.
						card = null;
					}
					// Cards are queued only when a task handler is set.
					if (mTaskHandler != null && card != null)
						mSaveHelper.addVcard(card);
				}
			}// XML: </phoneNumber> or </name>
			else if (inContactMapElement && inContactElement) {
				// XML: </phoneNumber>
				if (inPhoneNumberElement && localName.equalsIgnoreCase("phoneNumber")) {
					inPhoneNumberElement = false;
					// Each </phoneNumber> adds its own TEL line, so several numbers give several
					// lines, in document order.
					vcardBuilder.append(String.format(TEL_VCARD, elementBuilder.toString()));
				}
				// XML: </name>
				else if (inNameElement && localName.equalsIgnoreCase("name")) {
					inNameElement = false;
					vcardBuilder.append(String.format(N_VCARD, elementBuilder.toString()));
				}
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			// The parser may split one element's text over several calls, so text is appended
			// rather than assigned.
			if (inPhoneNumberElement || inNameElement)
				elementBuilder.append(ch, start, length);
		}
	}

	/*
	 * <result>
	 * 		<vcard>
	 */
	private class BluetoothXMLHandler extends DefaultHandler {

		private boolean inVcardElement = false;
		private StringBuilder elementBuilder = new StringBuilder();
		private VCardEngine vCardEngine = new VCardEngine();

		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attrs) throws SAXException {

			if (localName == null)
				return;

			// <vcard>
			if (localName.equalsIgnoreCase("vcard")) {
				inVcardElement = true;
				// The text of a <vcard> element is the raw vCard body handed to VCardEngine.
				elementBuilder.setLength(0);
			}
		}

		@Override
		public void endElement(String uri, String localName, String name)
				throws SAXException {
			// Only parse a card when inside a <vcard> element.

			if (inVcardElement) {
				// The first end tag after <vcard> completes the card, so the vCard text must hold
				// no child elements.
				String vcardString = elementBuilder.toString();
				VCard card;
				try {
					card = vCardEngine.parse(vcardString);
				} catch (IOException e) {
					String msg = "Exception parsing BluetoothXML vcard with string: " + vcardString;
					Log.d(TAG, msg, e);
					TrackerUtils.sendException(mContext, new Exception(msg, e));
					card = null;
				}
				if (mTaskHandler != null && card != null) {
					mSaveHelper.addVcard(card);
				}

				inVcardElement = false;
			}
			// </contacts> ends the second pass.
			if (localName.equalsIgnoreCase("contacts")) {
				throw new SAXEnoughInformationException();
			}
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			if (!inVcardElement)
				return;
			elementBuilder.append(ch, start, length);
		}
	}

	/**
	 *Callback that will occur when the ICMServiceAddingTask wants to communicate.
	 * 
	 * <p>This listener should be thread safe in that callbacks can be triggered from
	 * a separate thread that the thread it was started in.
	 */
	public static class ICMServiceAddingTaskHandler implements
			ICMServiceTaskHandler {

		/**
		 * contactsAdded is the saver's total, and totalContactsInContent is the first-pass count.
		 */
		public void onDoneAddingVcards(int contactsAdded,
				int totalContactsInContent) {
		}

		public void onVCardsAdded(int contactsAdded) {
		}

		public void onSourceInfo(String deviceName, int contactsInContent) {
		}

		@Override
		public void onStart() {
		}

		@Override
		public void onError(Throwable t) {
		}

		@Override
		public void onFinish() {
		}

	}

	/**
	 * Used only to stop parsing early. run() catches it around each pass, so it never reaches
	 * onError from there.
	 */
	public static class SAXEnoughInformationException extends SAXException {
	}

	/**
	 * Wraps file IOExceptions before they are passed to onError.
	 */
	public static class SAXIOException extends IOException {
		public SAXIOException(Throwable throwable) {
			super(throwable);
		}
	}
}
