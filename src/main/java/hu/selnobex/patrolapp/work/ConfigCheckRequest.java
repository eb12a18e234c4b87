/*
 * Runs one configuration check for the app. First it auto-closes the current patrol if it has
 * expired. Then it POSTs the installation id, token, device time and a random request id as a form
 * body to the config endpoint, and parses the XML reply. Only a reply with SUCCESS "true", MESSAGE
 * "OK" and PARAMETERS_CHANGED "true" replaces the stored simple parameters, templates, SOS numbers
 * and checkpoints through DbHelper and then sets the reloadSHP flag. The call blocks on network
 * I/O, so it must run off the main thread, which is why toasts are posted to the main looper.
 */
package hu.selnobex.patrolapp.work;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import hu.selnobex.patrolapp.config.TemplateTypeMap;
import hu.selnobex.patrolapp.config.URLConfig;
import hu.selnobex.patrolapp.database.DbHelper;
import hu.selnobex.patrolapp.tools.LogToFile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ConfigCheckRequest {
	private final Context context;
	private final String TAG = "ConfigCheckRequest";
	/**
	 * Set only to true, from the stored login name, and never reset, so once a "tester" run
	 * happens every later call on this instance also logs in debug mode.
	 */
	private boolean doDebug = false;
	/**
	 * Built once per instance; it turns a template section's node name into the type value passed
	 * to both clearTemplates and configAddTemplate.
	 */
	private final TemplateTypeMap mTemplateTypeMap;

    public ConfigCheckRequest(Context context) {
        this.context = context;
        mTemplateTypeMap = new TemplateTypeMap();
    }

	/**
	 * The request runs on a worker thread without a looper, so the toast is shown from the main one.
	 */
	private void toast(final String text) {
		new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, text, Toast.LENGTH_SHORT).show());
	}

	/**
	 * The stages run in a fixed order: auto-close, request, then apply. The auto-close stage comes
	 * first and does not depend on the network, so an expired patrol is closed even when the
	 * request later fails. Every failure after that returns early, and nothing is rethrown on
	 * purpose.
	 */
	public void sendRequest() {
		String[] loginCredentials = DbHelper.getLoginCredentials(context);
		// The null check guards equals; only the exact name "tester" turns on debug output.
		if (loginCredentials[0] != null) {
			if (loginCredentials[0].equals("tester")) {
				doDebug = true;
			}
		}
		String tmp = DbHelper.getAppstatus(context, "currentPatrolId");
		int currentPatrolId = 0;
		try {
			// A null status also ends up in the catch, because tmp.equals throws there. So an
			// empty, null or non-numeric value leaves the id at 0, which skips auto-close.
			if (!tmp.equals("")) {
				currentPatrolId = Integer.parseInt(tmp);
			} else {
				currentPatrolId = 0;
			}
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
            if (doDebug) {
                Log.e(TAG, "Convert ERROR: \n" + sw + "\n" + tmp + "\n");
            }
            LogToFile.write(TAG + " - Convert ERROR: \n" + sw + "\n" + tmp + "\n", "error");
		}

		// AutoClose patrol on trigger
		String tmp2 = DbHelper.getAppstatus(context, "lastConfigCheck");
		int lastConfigCheck = 0;
		try {
			if (!tmp2.equals("")) {
				// The stored value is in seconds with 20 subtracted; for example, a stored "1700"
				// becomes 1680.
				lastConfigCheck = Integer.parseInt(tmp2) - 20;
			} else {
				lastConfigCheck = 0;
			}
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
            if (doDebug) {
                Log.e(TAG, "Convert ERROR: \n" + sw + "\n" + tmp2 + "\n");
            }
            LogToFile.write(TAG + " - Convert ERROR: \n" + sw + "\n" + tmp2 + "\n", "error");
		}
		if (doDebug) {
			// Subtraction happens before string concatenation. With a current time of 1750 and
			// lastConfigCheck 1680, the line reads "70 patrolID:12".
			Log.e(TAG,
					(int) (System.currentTimeMillis() / 1000)
							- lastConfigCheck + " patrolID:" + currentPatrolId);
            LogToFile.write(TAG + " - lastConfigCheck: " +
                    lastConfigCheck + " patrolID:" +
                    currentPatrolId, "info");
		}
		// After a successful close the id is stored as "-1", so the next call skips this block.
		if (currentPatrolId > 0) {
			try {
				// Any exception in the close sequence is logged here, and the request below still
				// runs.
				if (DbHelper.isPatrolExpired(context, currentPatrolId)) {
					if (doDebug) {
						Log.e(TAG, "Closing patrol.");
					}
                    LogToFile.write(TAG + " - Closing patrol.", "info");

					// patrol END
					final int patrolLogId = DbHelper
							.addPatrolLogEntry(
									context,
									"patEnd",
									"Patrol Automatic Close - Patrol expired",
									currentPatrolId, 0, 0.0, 0.0);
					// Only a positive log entry id marks the patrol finished and resets both
					// status keys to "-1". The displayAutoclose flag further down is set whichever
					// way this test goes.
					if (patrolLogId > 0) {
						// Set patrol finished
						DbHelper.setPatrolFinished(context, currentPatrolId);
						DbHelper.updateAppstatus(context,
								"nextPatrolStart", "-1");
						DbHelper.updateAppstatus(context,
								"currentPatrolId", "-1");
					} else {
                        // currentPatrolId is left unchanged on this path, so the next call tries
                        // to close the same patrol again.
                        LogToFile.write(TAG + " - Hiba az őrjárati napló mentésénél: őrjárat véget ért.", "error");
					}
					// Frissítjük az automatikus lezárás flaget
					DbHelper.updateAppstatus(context, "displayAutoclose", "1");

				} else {
					if (doDebug) {
						Log.e(TAG, "Patrol not expired.");
					}
				}
			} catch (Exception e) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);
                LogToFile.write(TAG + " - AutoClose ERROR: \n" + sw + "\n", "error");
				if (doDebug) {
					Log.e(TAG, "AutoClose " + TAG + " ERROR: \n" + sw);
				}
			}
		}

		URL url;
		HttpURLConnection conn = null;

		BufferedReader rd;
		String line;
		final StringBuilder response = new StringBuilder();
		try {
			// A malformed configured URL skips straight to the outermost catch, before any
			// connection exists.
			url = new URL(URLConfig.getConf);

			try {
				conn = (HttpURLConnection) url.openConnection();
				// Timeouts surface as IOException and are handled by the catch around the write
				// and read.
				conn.setReadTimeout(45000);
				conn.setConnectTimeout(45000);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				conn.setUseCaches(false);
				conn.setDoInput(true);
				conn.setDoOutput(true);

				// Create the postData
				final StringBuilder postData = new StringBuilder();
				try {

					// The buffer is empty only for the first field, so each later field gets a
					// leading "&", as in "imei=a&token=b".
					postData.append(postData.toString().equals("") ? ""
							: "&");
					// Each field sits in its own try. If the value lookup or encoding throws, the
					// key and "=" are already written, so the field goes out with an empty value
					// and the later fields still follow.
					postData.append(URLEncoder.encode("imei", "UTF-8"));
					postData.append("=");
					postData.append(URLEncoder.encode(
							DbHelper.getInstallationId(context), "UTF-8"));

				} catch (final Exception e) {
					final StringWriter sw = new StringWriter();
					final PrintWriter pw = new PrintWriter(sw);
					e.printStackTrace(pw);
					Log.e(TAG, "Exception1: \n" + sw);
				}

				try {
					postData.append(postData.toString().equals("") ? ""
							: "&");
					postData.append(URLEncoder.encode("token", "UTF-8"));
					postData.append("=");
					postData.append(URLEncoder.encode(
							DbHelper.getToken(context), "UTF-8"));
				} catch (final Exception e) {
					final StringWriter sw = new StringWriter();
					final PrintWriter pw = new PrintWriter(sw);
					e.printStackTrace(pw);
					Log.e(TAG, "Exception2: \n" + sw);
				}

				try {
					postData.append(postData.toString().equals("") ? ""
							: "&");
					postData.append(URLEncoder.encode("device_time", "UTF-8"));
					postData.append("=");
					postData.append(URLEncoder.encode(
							Long.toString(System.currentTimeMillis() / 1000),
							"UTF-8"));
				} catch (final Exception e) {
					final StringWriter sw = new StringWriter();
					final PrintWriter pw = new PrintWriter(sw);
					e.printStackTrace(pw);
					Log.e(TAG, "Exception3: \n" + sw);
				}

				try {
					SecureRandom random = new SecureRandom();
					postData.append(postData.toString().equals("") ? ""
							: "&");
					postData.append(URLEncoder.encode("reqId", "UTF-8"));
					postData.append("=");
					// 130 random bits printed in base 32 give at most 26 characters, because 130 /
					// 5 = 26. Leading zero digits are dropped, so the string can be shorter.
					postData.append(URLEncoder.encode(
							new BigInteger(130, random).toString(32), "UTF-8"));
				} catch (final Exception e) {
					final StringWriter sw = new StringWriter();
					final PrintWriter pw = new PrintWriter(sw);
					e.printStackTrace(pw);
					Log.e(TAG, "Exception4: \n" + sw);
				}

				try {
					final OutputStreamWriter wr = new OutputStreamWriter(
							conn.getOutputStream());
					// Flushing pushes the body out; getResponseCode then completes the exchange
					// and blocks until the status arrives or the read timeout expires.
					wr.write(postData.toString());
					wr.flush();

					// Any status other than 200 ends the run before the body is read. The finally
					// block still disconnects.
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
						if (doDebug) {
							Log.e(TAG,
									"GETCONF request error: "
											+ conn.getResponseMessage());
						}
						response.append("Unable to retrieve web page.");
						return;
					}

					// Read it!
					rd = new BufferedReader(new InputStreamReader(
							conn.getInputStream()));
					// Lines are appended without separators, so a text value that spans several
					// lines arrives joined into one.
					while ((line = rd.readLine()) != null) {
						response.append(line);
					}
					if (doDebug) {
						Log.e(TAG, "Response: " + response);
					}

					// configChanged starts empty, so a missing PARAMETERS_CHANGED element fails
					// the check further down.
					String s, m, configChanged = "";
					DocumentBuilderFactory factory;
					try {

						factory = DocumentBuilderFactory.newInstance();
						final DocumentBuilder builder = factory
								.newDocumentBuilder();
						final Document document = builder
								.parse(new InputSource(new StringReader(
										response.toString())));

						final Element el = document.getDocumentElement();
						// A missing or empty SUCCESS or MESSAGE reads as "" and fails the check below.
						s = el.getElementsByTagName("SUCCESS").item(0) != null ? el
								.getElementsByTagName("SUCCESS").item(0).getTextContent() : "";
						m = el.getElementsByTagName("MESSAGE").item(0) != null ? el
								.getElementsByTagName("MESSAGE").item(0).getTextContent() : "";

						// PARAMETERS_CHANGED
						if ((el.getElementsByTagName("PARAMETERS_CHANGED") != null)
								&& (el.getElementsByTagName(
										"PARAMETERS_CHANGED").item(0) != null)
								&& (el.getElementsByTagName(
										"PARAMETERS_CHANGED").item(0)
										.getChildNodes().item(0) != null)) {
							// Only the first child node's value is taken. An empty element has no
							// child, leaves configChanged empty and stops the run.
							configChanged = el
									.getElementsByTagName("PARAMETERS_CHANGED")
									.item(0).getChildNodes().item(0)
									.getNodeValue();
						}

						// Ellenőrizzük a sikerességet
						if (!s.equals("true") || !m.equals("OK")) {
							if (doDebug) {
								Log.e(TAG,
										"GETCONF_RESPONSE XML error s:" + s
												+ " m:" + m);
							}
                            LogToFile.write(TAG + " - GETCONF_RESPONSE - XML error s:" + s + " m:" + m, "error");
							return;
						}
						// A PARAMETERS_CHANGED lehet true v false
						if (!configChanged.equals("true")) {
							if (doDebug) {
								Log.e(TAG,
										"GETCONF_RESPONSE PARAMETERS_CHANGED: false");
							}
                            LogToFile.write(TAG + " - GETCONF_RESPONSE - XML error s:" + s + " m:" + m, "error");
							return;
						}

						// paraméterek feldolgozása
						final NodeList params = el
								.getElementsByTagName("PARAMETERS").item(0)
								.getChildNodes();
						// The children include whitespace text nodes as well as elements. Their
						// names match no case, so the number stays -1, and the element check below
						// skips them before they can reach the default branch.
						for (int i = 0; i < params.getLength(); i++) {
							int configCheckNum = -1;
							// The number only selects one of five handling groups. Both keep-time
							// spellings land in the simple group, and any unmatched name stays -1
							// and falls to the default branch.
							switch (params.item(i).getNodeName()) {
							case "OBJECT_DISPLAY_NAME":
								configCheckNum = 0;
								break;
							case "ATTACHMENT_UPLOAD":
								configCheckNum = 1;
								break;
							case "INCIDETS_KEEP_TIME":
								configCheckNum = 2;
								break;
							case "CONFIG_CHECK_INTERVAL":
								configCheckNum = 3;
								break;
							case "REPORT_ONLINE_INTERVAL":
								configCheckNum = 4;
								break;
							case "TOKEN_EXPIRATION":
								configCheckNum = 5;
								break;
							case "CLOCK_CHECK_INTERVAL":
								configCheckNum = 6;
								break;
							case "GPS_TOLERANCE_M":
								configCheckNum = 7;
								break;
							case "GPS_TOLERANCE_LAT":
								configCheckNum = 8;
								break;
							case "GPS_TOLERANCE_LNG":
								configCheckNum = 9;
								break;
							case "PATROLLOG_PHOTO_WIDHT":
								configCheckNum = 10;
								break;
							case "PATROLLOG_PHOTO_HEIGHT":
								configCheckNum = 11;
								break;
							case "INCIDENTS_KEEP_TIME":
								configCheckNum = 12;
								break;
							case "INCIDENT_VOICE_RECORD_NUM":
								configCheckNum = 13;
								break;
							case "INCIDENT_VOICE_MAX_LENGTH":
								configCheckNum = 14;
								break;
							case "INCIDENT_VOICE_QUALITY":
								configCheckNum = 15;
								break;
							case "INCIDENT_PHOTO_NUM":
								configCheckNum = 16;
								break;
							case "INCIDENT_PHOTO_WIDTH":
								configCheckNum = 17;
								break;
							case "INCIDENT_PHOTO_HEIGHT":
								configCheckNum = 18;
								break;
							case "INCIDENT_VIDEO_NUM":
								configCheckNum = 19;
								break;
							case "INCIDENT_VIDEO_MAX_SIZE":
								configCheckNum = 20;
								break;
							case "INCIDENT_VIDEO_LENGTH":
								configCheckNum = 21;
								break;
							case "INCIDENT_VIDEO_WIDTH":
								configCheckNum = 22;
								break;
							case "INCIDENT_VIDEO_HEIGHT":
								configCheckNum = 23;
								break;
							case "AWT_TIMEOUT":
								configCheckNum = 24;
								break;
							case "CHECKPOINT_VISITED_TEMPLATES":
								configCheckNum = 25;
								break;
							case "BREAK_PATROL_TEMPLATES":
								configCheckNum = 26;
								break;
							case "INCIDENT_TITLE_TEMPLATES":
								configCheckNum = 27;
								break;
							case "INCIDENT_PLACE_TEMPLATES":
								configCheckNum = 28;
								break;
							case "INCIDENT_DESCRIPTION_TEMPLATES":
								configCheckNum = 29;
								break;
							case "SHIFTCHANGE_TEMPLATES":
								configCheckNum = 30;
								break;
							case "CUSTOM_PATROL_CHECKPOINT_VISITED_TEMPLATES":
								configCheckNum = 31;
								break;
							case "CHECKIN_TEMPLATES":
								configCheckNum = 32;
								break;
							case "SKIPCP_TEMPLATES":
								configCheckNum = 33;
								break;
							case "SOS_CALL_CENTER_NUMBERS":
								configCheckNum = 34;
								break;
							case "CHECKPOINTS":
								configCheckNum = 35;
								break;
							}

							// Iteráljuk végig az ECONFIG xml kapcsolódó
							// paramétereit
							if (params.item(i).getNodeType() == Node.ELEMENT_NODE) {
								switch (configCheckNum) {
								case 0:
								case 1:
								case 2:
								case 3:
								case 4:
								case 5:
								case 6:
								case 7:
								case 8:
								case 9:
								case 10:
								case 11:
								case 12:
								case 13:
								case 14:
								case 15:
								case 16:
								case 17:
								case 18:
								case 19:
								case 20:
								case 21:
								case 22:
								case 23:
								case 24:
									// Cases 0 to 24 only route here; the value is stored under the
									// node name itself, so the number only decides the branch.
									// TOKEN_EXPIRATION is raised to a minimum: "3", "5" or an
									// empty element is stored as "5", while "10" is stored as
									// "10". Any other name is stored as received.
									if (params.item(i).getNodeName()
											.equals("TOKEN_EXPIRATION")
											&& (params.item(i).getTextContent()
													.equals("") || Integer
													.parseInt(params.item(i)
															.getTextContent()) <= 5)) {
										// This branch handles an empty value or a number up to 5.
										// A non-numeric value makes parseInt throw
										// NumberFormatException inside the test; no catch here
										// handles it, so it leaves sendRequest after the finally
										// disconnects, and later parameters are not stored.
										DbHelper.updateSimpleConfigParam(
												context, params.item(i)
														.getNodeName(), "5");
										if (doDebug) {
											Log.w(TAG, params.item(i)
													.getNodeName() + ": 5");
										}
									} else {
										DbHelper.updateSimpleConfigParam(
												context, params.item(i)
														.getNodeName(), params
														.item(i)
														.getTextContent());
										// Unlike the branch above, this log line is written
										// whether or not debug mode is on.
										Log.w(TAG, params.item(i).getNodeName()
												+ ": "
												+ params.item(i)
														.getTextContent());
									}
									break;
								case 25: // CHECKPOINT_VISITED_TEMPLATES
								case 26: // BREAK_PATROL_TEMPLATES
								case 27: // INCIDENT_TITLE_TEMPLATES
								case 28: // INCIDENT_PLACE_TEMPLATES
								case 29: // INCIDENT_DESCRIPTION_TEMPLATES
								case 30: // SHIFTCHANGE_TEMPLATES
								case 31: // CUSTOM_PATROL_CHECKPOINT_VISITED_TEMPLATES
								case 32: // CHECKIN_TEMPLATES
								case 33: // SKIPCP_TEMPLATES
									final String typeName = params.item(i)
											.getNodeName();
									// The whole type is cleared before adding, so the received
									// list replaces the stored one. A section with no TEMPLATE
									// children leaves that type empty.
									DbHelper.clearTemplates(context,
											mTemplateTypeMap.get(typeName));
									final NodeList tlist = params.item(i)
											.getChildNodes();
									// Only TEMPLATE elements are stored, in document order. Each
									// one must have content, because the first child's value is
									// read without a null check.
									for (int j = 0; j < tlist.getLength(); j++) {
										if ((tlist.item(j).getNodeType() == Node.ELEMENT_NODE)
												&& (tlist.item(j)
														.getNodeName()
														.equals("TEMPLATE"))) {
											DbHelper.configAddTemplate(context,
													mTemplateTypeMap.get(typeName),
													tlist.item(j)
															.getFirstChild()
															.getNodeValue());
											if (doDebug) {
												Log.w(TAG,
														typeName
																+ ": "
																+ tlist.item(j)
																		.getFirstChild()
																		.getNodeValue());
											}
										}
									}
									break;
								case 34: // SOS_CALL_CENTER_NUMBERS
									// Numbers are stored with indexes counting from 1 in document
									// order. For example, three NUMBER elements become #1, #2 and
									// #3, and other elements are skipped without using an index.
									int actSOSNum = 1; // első szám indexe
									boolean deleteSOSNums = true;
									// All stored numbers are removed first, so a section without
									// any number or NUMBER element leaves none stored.
									DbHelper.clearSOSCallNumbers(context);
									final NodeList sosList = params.item(i)
											.getChildNodes();
									for (int j = 0; j < sosList.getLength(); j++) {
										if (sosList.item(j).getNodeType() == Node.ELEMENT_NODE) {
											if (sosList.item(j).getNodeName()
													.equals("number")
													|| sosList.item(j)
															.getNodeName()
															.equals("NUMBER")) {
												if (deleteSOSNums) {
													deleteSOSNums = false;
												}
												// Each number element must have content, because its
												// first child is dereferenced.
												DbHelper.configAddSOSCallNumber(
														context, actSOSNum,
														sosList.item(j)
																.getFirstChild()
																.getNodeValue());
												Log.w(TAG,
														"SOSNumber: #"
																+ actSOSNum + " "
																+ sosList
																		.item(j)
																		.getFirstChild()
																		.getNodeValue());
												actSOSNum++;
											}
										}
									}
									break;
								case 35: // CHECKPOINTS
									// Stored checkpoints are removed before the list is rebuilt,
									// so only checkpoints that parse fully end up stored.
									DbHelper.clearCheckPoints(context);
									final NodeList cplist = params.item(i)
											.getChildNodes();
									for (int j = 0; j < cplist.getLength(); j++) {
										if (cplist.item(j).getNodeType() == Node.ELEMENT_NODE) {
											final Element cp = (Element) cplist
													.item(j);
											if (cp.getNodeName().equals(
													"CHECKPOINT")) {
												// The ID element must exist, since this lookup sits
												// before the try. An empty ID is stored as 0.
												String id_tmp = cp
														.getElementsByTagName(
																"ID").item(0)
														.getTextContent();
												if (id_tmp.equals("")) {
													id_tmp = "0";
												}
												int id;
												String name;
												float lat, lng;
												// The nested tries each skip just the current
												// checkpoint. For example, GPS_LAT "47.5" with
												// GPS_LNG "abc" reaches the innermost catch, no row
												// is added, and the loop moves on to the next
												// checkpoint.
												try {
													id = Integer
															.parseInt(id_tmp);
													name = cp
															.getElementsByTagName(
																	"NAME")
															.item(0)
															.getTextContent();
													try {
														lat = Float
																.parseFloat(cp
																		.getElementsByTagName(
																				"GPS_LAT")
																		.item(0)
																		.getTextContent());
														try {
															lng = Float
																	.parseFloat(cp
																			.getElementsByTagName(
																					"GPS_LNG")
																			.item(0)
																			.getTextContent());
															DbHelper.addCheckPoint(
																	context,
																	id, name,
																	lat, lng);
															Log.w(TAG,
																	"Chackpoint: "
																			+ name
																			+ ": "
																			+ lat
																			+ ":"
																			+ lng);
														} catch (final Exception e) {
															final StringWriter sw = new StringWriter();
															final PrintWriter pw = new PrintWriter(
																	sw);
															e.printStackTrace(pw);
															if (doDebug) {
																// toast posts to the main looper, so it is callable
																// from this worker thread; it is shown only in debug
																// mode, while the file log is always written.
																toast("Convert error CP LNG: "
																				+ cp.getElementsByTagName(
																						"GPS_LNG")
																						.item(0)
																						.getTextContent());
																Log.e(TAG,
																		"Convert ERROR: \n"
																				+ sw
																				+ "\n"
																				+ cp.getElementsByTagName(
																						"GPS_LNG")
																						.item(0)
																						.getTextContent()
																				+ "\n");
															}
                                                            LogToFile.write(TAG + " - Convert ERROR: \n" + sw + "\n" + cp.getElementsByTagName("GPS_LNG").item(0).getTextContent() + "\n", "error");
														}
													} catch (final Exception e) {
														final StringWriter sw = new StringWriter();
														final PrintWriter pw = new PrintWriter(
																sw);
														e.printStackTrace(pw);
														if (doDebug) {
															// A failure to parse the latitude lands here and
															// skips the longitude parse entirely.
															toast("Convert error CP LAT: "
																			+ cp.getElementsByTagName(
																					"GPS_LAT")
																					.item(0)
																					.getTextContent());
															Log.e(TAG,
																	"Convert ERROR: \n"
																			+ sw
																			+ "\n"
																			+ cp.getElementsByTagName(
																					"GPS_LAT")
																					.item(0)
																					.getTextContent()
																			+ "\n");
														}
                                                        LogToFile.write(TAG + " - Convert ERROR: \n" + sw + "\n" + cp.getElementsByTagName("GPS_LAT").item(0).getTextContent() + "\n", "error");
													}
												} catch (final Exception e) {
													final StringWriter sw = new StringWriter();
													final PrintWriter pw = new PrintWriter(
															sw);
													e.printStackTrace(pw);
													if (doDebug) {
														// This catch covers a bad ID as well as a missing
														// NAME element, though the message shows only the ID
														// text.
														toast("Convert error CP ID: "
																		+ id_tmp);
														Log.e(TAG,
																"Convert ERROR: \n"
																		+ sw
																		+ "\n"
																		+ id_tmp
																		+ "\n");
													}
                                                    LogToFile.write(TAG + " - Convert ERROR: \n" + sw + "\n" + id_tmp + "\n", "error");
												}
											}
										}
									}
									break;
								default:
									// Reached for element names that matched no case. For an
									// element, getNodeValue returns null under the DOM rules, so
									// the line shows "= null".
									Log.e(TAG, "Unknown parameter: "
											+ params.item(i).getNodeName()
											+ " = "
											+ params.item(i).getNodeValue());
									break;
								}
							}
						}

						// reload SHP
						DbHelper.updateAppstatus(context, "reloadSHP", "1");

					} catch (final ParserConfigurationException e) {
						// Malformed XML ends the run with nothing stored, and it is logged only in
						// debug mode.
						if (doDebug) {
							Log.e(TAG,
									"XML PARSING error: "
											+ conn.getResponseMessage());
						}
						return;

					} catch (final SAXException e) {
						if (doDebug) {
							Log.e(TAG,
									"XML PARSING SAX error: "
											+ conn.getResponseMessage());
						}
						return;
					}

				} catch (final IOException e) {
					final StringWriter sw = new StringWriter();
					final PrintWriter pw = new PrintWriter(sw);
					e.printStackTrace(pw);
					Log.e(TAG, "IOException: \n" + sw);
					return;
				}

			} catch (final IOException e2) {
				final StringWriter sw = new StringWriter();
				final PrintWriter pw = new PrintWriter(sw);
				e2.printStackTrace(pw);
				Log.e(TAG, "IOException: \n" + sw);
				return;
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}

		} catch (final MalformedURLException me) {
			// The connection is never created on this path, so there is nothing to disconnect.
			final StringWriter sw = new StringWriter();
			final PrintWriter pw = new PrintWriter(sw);
			me.printStackTrace(pw);
			Log.e(TAG, "MalformedURLException: \n" + sw);
			return;
		}
	}
}
