/*
 * Keeps one TLS connection to a PBX server per process and speaks a newline-delimited JSON
 * protocol over it. Each public request method builds a JSON command on a two-thread pool, adds a
 * ResponseParser to mResponseParsers and then writes the command. A SocketResponseProcessor
 * started by login reads the socket line by line. It first lets processResponse turn server events
 * and failed call replies into PwEvents for mPwEventsListener, and offers every other object to
 * the registered parsers, each of which removes itself once it has matched its action or thrown.
 * Login is a chain of requests on that one connection: sys_info, then an editions-only auth2 when
 * the API version is 4 or lower, then the full auth2, then cmd_pbxware_config, which sets
 * mUserLoggedIn; destroy cancels the reader and closes the socket on a separate thread.
 */
package com.zenvavan.communicatorgo.pw;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.pw.model.Extension;
import com.zenvavan.communicatorgo.pw.model.PbxwareConfig;
import com.zenvavan.communicatorgo.pw.model.Profile;
import com.zenvavan.communicatorgo.pw.model.PwEvents;
import com.zenvavan.communicatorgo.pw.model.Voicemail;
import com.zenvavan.communicatorgo.ui.wizard.ui.CountryAndPhoneFragment;
import com.zenvavan.communicatorgo.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.MalformedJsonException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.TextParseException;

/**
 * Created once through getInstance. Its fields are shared by caller threads, the pool threads, the
 * reader and the main looper with no locking, apart from the copy-on-write parser list and the
 * reader's volatile cancel flag.
 */
public class PwConnection {
	public static String TAG = PwConnection.class.getSimpleName();

	/**
	 * Delay in milliseconds before parseLoginResponse resends auth2 with force_login after a
	 * USER_USES_OTHER_DEVICE reply; with 5000 the retry is written about five seconds after the
	 * report is posted to the listener.
	 */
	private static final int LOGIN_RETRY_INTERVAL = 5000;

	/**
	 * Set on the first getInstance call; the App passed on later calls is ignored.
	 */
	private static PwConnection instance;
	private App mApp;
	/**
	 * Set by connectSocket once the plain connection has been upgraded; request methods write to
	 * it and the reader reads from it, so a connected socket has to exist before any request
	 * method other than login and resolveDns is used.
	 */
	private SSLSocket mSocket;
	/**
	 * Two threads: after login one of them is taken by the SocketResponseProcessor's blocking read
	 * loop, leaving one to run the request tasks, which therefore execute one after another in
	 * submission order.
	 */
	private ExecutorService mExecutor = Executors.newFixedThreadPool(2);
	/**
	 * Posts listener callbacks and events onto the main looper so UI code can handle them without
	 * switching threads itself.
	 */
	private Handler mMainHandler = new Handler(Looper.getMainLooper());
	private Gson mGson;
	/**
	 * Set true at the end of connectSocket and cleared by destroy, a successful password change
	 * and a reader that fails with an error; login only opens a socket and starts a reader while
	 * it is false.
	 */
	private boolean mSocketConnected;
	/**
	 * Set true when the cmd_pbxware_config reply succeeds and cleared together with
	 * mSocketConnected; login does nothing but log a warning while it is true.
	 */
	public boolean mUserLoggedIn;
	/**
	 * Pending reply handlers in the order their requests were made; copy-on-write so the reader
	 * can iterate a snapshot while pool threads add parsers and parsers remove themselves during
	 * that same loop.
	 */
	private CopyOnWriteArrayList<ResponseParser> mResponseParsers;
	/**
	 * Receives server events: processResponse calls it directly on the reader thread for failed
	 * call replies and originate-hangup events, and through PwEventRunnable on the main looper for
	 * the others.
	 */
	private PwEventsListener mPwEventsListener;
	/**
	 * The reader started by the most recent login that opened a socket; kept so destroy and a
	 * successful password change can cancel it before closing the socket.
	 */
	private SocketResponseProcessor socketResponseProcessor;
	/**
	 * One shared holder that parsePbxWareSysInfoResponse updates in place; its API version decides
	 * whether login fetches editions first and which edition doLogin sends. It starts at -1, which
	 * login treats like an old server.
	 */
	private PbxWareSysInfo pbxWareSysInfo = new PbxWareSysInfo();
	/**
	 * Holds the feature flags written by SystemFeaturesResponseParser; obtained once in the
	 * constructor.
	 */
	private PbxwareConfig pbxwareConfig;

	/**
	 * Private so the only way in is getInstance; the parser list exists before any request can add
	 * to it.
	 */
	private PwConnection(App app) {
		this.mGson = new Gson();
		this.mResponseParsers = new CopyOnWriteArrayList<ResponseParser>();
		this.mApp = app;
		pbxwareConfig = PbxwareConfig.getInstance(mApp);
	}

	/**
	 * Callback failures and originate-hangup events are delivered straight to this listener
	 * without a null check, so it needs to be set before a callback is placed or such an event can
	 * arrive.
	 */
	public void setPwEventsListener(PwEventsListener pwEventsListener) {
		this.mPwEventsListener = pwEventsListener;
	}

	/**
	 * Lazy creation on first use; every later call returns the same object regardless of the App
	 * argument.
	 */
	public static PwConnection getInstance(App app) {
		if (instance == null) {
			instance = new PwConnection(app);
		}
		return instance;
	}

	/**
	 * Runs the login chain on the pool and reports the outcome through listener.onLoginResponse on
	 * the main looper; a duplicate call while logged in only logs a warning and the listener is
	 * not called. A null listener is accepted, and failures are then only printed.
	 */
	public void login(final LoginListener listener) {
		Logger.d(TAG, "login");

		if (mUserLoggedIn) {
			Logger.w(TAG, "user already logged in");
		} else {
			// the old pool ends once its tasks (a reader of a still open socket) are done
			mExecutor.shutdown();
			// The new pool's two threads go to this login task and, when a socket is opened below,
			// the new reader; request methods called afterwards are queued on this pool.
			mExecutor = Executors.newFixedThreadPool(2);

			// first login cmd to server
			mExecutor.execute(new Runnable() {

				@Override
				public void run() {
					try {
						// If a socket from an earlier attempt is still marked connected, that
						// socket and its reader are reused and only the sys_info step and what
						// follows are sent again.
						if (!mSocketConnected) {
							// Throws on an unreachable host, a refused ssl upgrade, a failed
							// handshake or a host name mismatch; the outer catch turns any of
							// these into CONNECTION_FAILED.
							connectSocket();

							// start response processor
							socketResponseProcessor = new SocketResponseProcessor();
							// The reader takes the second pool thread and blocks on the socket;
							// replies to the commands written below reach their parsers only
							// through it.
							mExecutor.execute(socketResponseProcessor);
						}

						// Passing false makes the sys_info parser call onDone or onError on the
						// reader thread, so the handlers below write the next login command to the
						// socket directly instead of going through the pool or the main looper.
						doGetPbxWareSysInfo(new PbxWareSysInfoListener() {

							@Override
							public void onDone(PbxWareSysInfo pbxWareSysInfo) {
								try {
									// An API version above 4 skips the editions step: 4.5 goes
									// straight to doLogin, while 4.0 (the fallback for servers
									// without sys_info) and the initial -1 first ask for editions.
									boolean editionCheckNeeded = pbxWareSysInfo.getApiVersion() > 4d ? false : true;
									if (editionCheckNeeded) {
										// Only writes the editions request; EditionsResponseParser
										// calls doLogin itself once the edition has been saved.
										getEditions(listener);
									} else {
										doLogin(listener, false);
									}
								} catch (final Exception e) {
									// Reached when the next login command cannot be written; the
									// listener gets CONNECTION_FAILED with the exception message
									// on the main looper.
									e.printStackTrace();
									if (listener != null) {
										mMainHandler.post(new Runnable() {
											public void run() {
												LoginResponse lr = new LoginResponse(PwApi.Errors.CONNECTION_FAILED, e.getMessage());
												lr.message = e.getMessage();
												listener.onLoginResponse(lr);
											}
										});
									}
								}
							}

							@Override
							public void onError(String message) {
								// sys_info failed, try logging in anyway
								Log.w(TAG, "doGetPbxWareSysInfo onError message=" + message);
								// A failed sys_info is not fatal: the login continues with the API
								// version the holder already has, which is -1 unless an earlier
								// reply set it.
								Log.w(TAG, "trying anyway...");

								try {
									// Goes straight to the full auth2 without fetching editions,
									// whatever the stored API version is.
									doLogin(listener, false);
								} catch (final Exception e) {
									e.printStackTrace();
									if (listener != null) {
										mMainHandler.post(new Runnable() {
											public void run() {
												LoginResponse lr = new LoginResponse(PwApi.Errors.CONNECTION_FAILED, e.getMessage());
												lr.message = e.getMessage();
												listener.onLoginResponse(lr);
											}
										});
									}
								}
							}
						}, false);
					} catch (final Exception e) {
						// Covers connectSocket failures and a failed sys_info write; nothing
						// registered so far is removed, and mUserLoggedIn stays false.
						e.printStackTrace();
						if (listener != null) {
							mMainHandler.post(new Runnable() {
								public void run() {
									LoginResponse lr = new LoginResponse(PwApi.Errors.CONNECTION_FAILED, e.getMessage());
									lr.message = e.getMessage();
									listener.onLoginResponse(lr);
								}
							});
						}
					}
				}
			});
		}
	}

	/**
	 * Asks for the user's mobile phone list; the reply is parsed by parseMobilePhonesResponse into
	 * PhoneNumber objects and delivered on the main looper.
	 */
	public void getMobilePhones(final GetMobilePhonesListener listener) {
		mExecutor.execute(new Runnable() {

			@Override
			public void run() {
				JsonObject jsonCommand = new JsonObject();
				jsonCommand.addProperty("action", "cmd_get_mobile_phones");
				Logger.i(TAG, "jsonCommand=" + jsonCommand.toString());
				try {
					// The parser is added before the command is written, so it is registered
					// before the reply can be read; every request method in this class keeps that
					// order.
					mResponseParsers.add(new GetMobilePhonesResponseParser(listener));
					// Commands are one JSON object per line, so the trailing newline is what lets
					// the server split them; getBytes uses the platform default charset.
					mSocket.getOutputStream().write(jsonCommand.toString().concat("\n").getBytes());
					mSocket.getOutputStream().flush();
				} catch (Exception e) {
					e.printStackTrace();
					// Write failures, including a socket that was never opened, reach the
					// listener's onError on the main looper with the exception message.
					mMainHandler.post(new ResquestErrorReporter(listener, e.getMessage()));
				}
			}
		});
	}

	/**
	 * Public form of the sys_info request whose listener runs on the main looper; an IOException
	 * while writing is only printed, and the listener is not called in that case.
	 */
	public void getPbxWareSysInfo(final PbxWareSysInfoListener listener) {
		mExecutor.execute(new Runnable() {

			@Override
			public void run() {
				try {
					doGetPbxWareSysInfo(listener, true);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Returns the shared holder itself, so callers see later sys_info updates; before the first
	 * reply it holds -1 and N/A.
	 */
	public PbxWareSysInfo getPbxWareSysInfo() {
		return this.pbxWareSysInfo;
	}

	/**
	 * Replaces the user's mobile phone list on the server; the reply only reports success or a
	 * message.
	 */
	public void setMobilePhones(final List<CountryAndPhoneFragment.PhoneNumber> phoneNumbers, final SetMobilePhonesListener listener) {
		mExecutor.execute(new Runnable() {

			@Override
			public void run() {

				JsonArray jsonPhones = new JsonArray();
				for (CountryAndPhoneFragment.PhoneNumber number : phoneNumbers) {
					JsonObject jsonPhone = new JsonObject();
					// Each phone becomes a one-member object keyed by the number with the label as
					// value, e.g. number 123 labelled Work gives {"123":"Work"}; duplicates stay
					// as separate array elements, and parseMobilePhonesResponse reads the same
					// shape back.
					jsonPhone.addProperty(number.phoneNumber, number.label);
					jsonPhones.add(jsonPhone);
				}

				JsonObject jsonCommand = new JsonObject();
				jsonCommand.addProperty("action", "cmd_set_mobile_phones");
				jsonCommand.add("phones", jsonPhones);
				Logger.i(TAG, "jsonCommand=" + jsonCommand.toString());
				try {
					mResponseParsers.add(new SetMobilePhonesResponseParser(listener));
					mSocket.getOutputStream().write(jsonCommand.toString().concat("\n").getBytes());
					mSocket.getOutputStream().flush();
				} catch (IOException e) {
					e.printStackTrace();
					mMainHandler.post(new ResquestErrorReporter(listener, e.getMessage()));
				}
			}
		});
	}

	/**
	 * Uploads a new avatar read from a local file URI; the command carries the image inline, so
	 * its line can be large.
	 */
	public void changeAvatar(final String avatarUri, final ChangeAvatarListener listener) {
		mExecutor.execute(new Runnable() {

			@Override
			public void run() {
				JsonObject jsonCommand = new JsonObject();
				jsonCommand.addProperty("action", "cmd_set_avatar");
				try {
					// Decoding runs inside the try, so an unreadable file (null bitmap, hence a
					// NullPointerException in compress) reaches onError like a write failure, and
					// no parser is registered in that case.
					jsonCommand.addProperty("data", encodeAvatarBase64(avatarUri));
					// The format is fixed to jpg because encodeAvatarBase64 recompresses whatever
					// image it reads to JPEG.
					jsonCommand.addProperty("format", "jpg");
					mResponseParsers.add(new ChangeAvatarResponseParser(listener));
					mSocket.getOutputStream().write(jsonCommand.toString().concat("\n").getBytes());
					mSocket.getOutputStream().flush();
				} catch (Exception e) {
					e.printStackTrace();
					mMainHandler.post(new ResquestErrorReporter(listener, e.getMessage()));
				}
			}
		});
	}

	/**
	 * Reads the file at the URI's path, recompresses it to JPEG at quality 100 and base64-encodes
	 * it. Base64.DEFAULT inserts line breaks into the text, which Gson escapes as \n inside the
	 * JSON string, so the command still fits on a single line.
	 */
	private String encodeAvatarBase64(String avatarUri) {
		Logger.d(TAG, "encodeAvatarBase64 avatarUri=" + avatarUri);
		Bitmap bm = BitmapFactory.decodeFile(Uri.parse(avatarUri).getPath());
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
	}

	/**
	 * Changes the password with an auth2 command that carries the old and the new password; a
	 * successful reply ends the connection, see parseChangePasswordResponse.
	 */
	public void changePassword(final String oldPassword, final String newPassword, final ChangePasswordListener listener) {
		mExecutor.execute(new Runnable() {

			@Override
			public void run() {
				JsonObject jsonCommand = new JsonObject();
				jsonCommand.addProperty("action", "auth2");
				jsonCommand.addProperty("email", Profile.getInstance(mApp).getEmail());
				jsonCommand.addProperty("password", oldPassword);
				jsonCommand.addProperty("new_password", newPassword);
				// The command itself is not logged because it holds both passwords.
				Logger.i(TAG, "jsonCommand=auth2 (change password)");
				try {
					// This parser matches on action auth2 just as the login parsers do, so an
					// auth2 reply arriving while both kinds are registered is handled by both.
					mResponseParsers.add(new ChangePasswordResponseParser(listener));
					mSocket.getOutputStream().write(jsonCommand.toString().concat("\n").getBytes());
					mSocket.getOutputStream().flush();
				} catch (IOException e) {
					e.printStackTrace();
					mMainHandler.post(new ResquestErrorReporter(listener, e.getMessage()));
				}
			}
		});
	}

	/**
	 * Requests the voicemail lists; the reply replaces the stored voicemail table before the
	 * listener is called.
	 */
	public void getVoicemailList(final VoicemailListListener listener) {
		mExecutor.execute(new Runnable() {

			@Override
			public void run() {
				JsonObject jsonCommand = new JsonObject();
				jsonCommand.addProperty("action", "cmd_vm_list");
				Logger.i(TAG, "jsonCommand=" + jsonCommand.toString());
				try {
					mResponseParsers.add(new VoicemailListResponseParser(listener));
					mSocket.getOutputStream().write(jsonCommand.toString().concat("\n").getBytes());
					mSocket.getOutputStream().flush();
				} catch (IOException e) {
					e.printStackTrace();
					mMainHandler.post(new ResquestErrorReporter(listener, e.getMessage()));
				}
			}
		});
	}

	/**
	 * Requests the numbers of new and old voicemail messages; they come back as integers through
	 * onGotVoicemailCount on the main looper.
	 */
	public void getVoicemailCount(final VoicemailCountListener listener) {
		mExecutor.execute(new Runnable() {

			@Override
			public void run() {
				JsonObject jsonCommand = new JsonObject();
				jsonCommand.addProperty("action", "cmd_vm_count");
				Logger.i(TAG, "jsonCommand=" + jsonCommand.toString());
				try {
					mResponseParsers.add(new VoicemailCountResponseParser(listener));
					mSocket.getOutputStream().write(jsonCommand.toString().concat("\n").getBytes());
					mSocket.getOutputStream().flush();
				} catch (IOException e) {
					e.printStackTrace();
					mMainHandler.post(new ResquestErrorReporter(listener, e.getMessage()));
				}
			}
		});
	}

	/**
	 * Downloads one voicemail file. The reply carries the whole file base64-encoded on one JSON
	 * line; the parser writes it under the app's files directory and calls the listener on a pool
	 * thread, not the main looper.
	 */
	public void getVoicemailFile(final Context context, final PwEvents.FetchVoicemailFile event, final VoicemailFileListener listener) {
		mExecutor.execute(new Runnable() {

			@Override
			public void run() {
				JsonObject jsonCommand = new JsonObject();
				jsonCommand.addProperty("action", "cmd_vm_get_file");
				// The file and folder names identify the message on the server and are sent as
				// given by the event.
				jsonCommand.addProperty("file", event.getFileName());
				jsonCommand.addProperty("folder", event.getFolder());
				Logger.i(TAG, "jsonCommand=" + jsonCommand.toString());
				try {
					mResponseParsers.add(new VoicemailFileResponseParser(context, listener));
					mSocket.getOutputStream().write(jsonCommand.toString().concat("\n").getBytes());
					mSocket.getOutputStream().flush();
				} catch (IOException e) {
					e.printStackTrace();
					mMainHandler.post(new ResquestErrorReporter(listener, e.getMessage()));
				}
			}
		});
	}

	/**
	 * Moves voicemail files between two server folders; the reply only reports success or a
	 * message.
	 */
	public void archiveVoicemails(final PwEvents.ArchiveVoicemail event, final VoicemailManipulationListener listener) {
		mExecutor.execute(new Runnable() {

			@Override
			public void run() {
				JsonObject jsonCommand = new JsonObject();
				jsonCommand.addProperty("action", "cmd_vm_move_to_folder");
				jsonCommand.addProperty("from_folder", event.getOriginalFolder());
				jsonCommand.addProperty("to_folder", event.getDestinationFolder());
				JsonArray filesArr = new JsonArray();

				for (String fileName : event.getFileNames()) {
					// Null names are dropped, so a list of nulls sends an empty files array.
					if (fileName != null) {
						filesArr.add(new JsonPrimitive(fileName));
					}
				}
				jsonCommand.add("files", filesArr);
				Logger.i(TAG, "jsonCommand=" + jsonCommand.toString());
				try {
					mResponseParsers.add(new VoicemailArchivedResponseParser(listener));
					mSocket.getOutputStream().write(jsonCommand.toString().concat("\n").getBytes());
					mSocket.getOutputStream().flush();
				} catch (IOException e) {
					e.printStackTrace();
					mMainHandler.post(new ResquestErrorReporter(listener, e.getMessage()));
				}
			}
		});
	}

	/**
	 * Deletes voicemail files from one server folder, dropping null names the same way
	 * archiveVoicemails does.
	 */
	public void deleteVoicemails(final PwEvents.DeleteVoicemail event, final VoicemailManipulationListener listener) {
		mExecutor.execute(new Runnable() {

			@Override
			public void run() {
				JsonObject jsonCommand = new JsonObject();
				jsonCommand.addProperty("action", "cmd_vm_delete");
				jsonCommand.addProperty("from_folder", event.getOriginalFolder());
				JsonArray filesArr = new JsonArray();

				for (String fileName : event.getFileNames()) {
					if (fileName != null) {
						filesArr.add(new JsonPrimitive(fileName));
					}
				}
				jsonCommand.add("files", filesArr);
				Logger.i(TAG, "jsonCommand=" + jsonCommand.toString());
				try {
					mResponseParsers.add(new VoicemailDeletedResponseParser(listener));
					mSocket.getOutputStream().write(jsonCommand.toString().concat("\n").getBytes());
					mSocket.getOutputStream().flush();
				} catch (IOException e) {
					e.printStackTrace();
					mMainHandler.post(new ResquestErrorReporter(listener, e.getMessage()));
				}
			}
		});
	}

	/**
	 * Requests the full extension list; parseExtensionsResponse stores it and hands the department
	 * names to the listener.
	 */
	public void getExtensions(final ExtensionsListener listener) {
		Logger.d(TAG, "getExtensions");
		mExecutor.execute(new Runnable() {

			@Override
			public void run() {
				try {
					JsonObject jsonCommand = new JsonObject();
					jsonCommand.addProperty("action", "extensions");
					Logger.i(TAG, "jsonCommand=" + jsonCommand.toString());
					mResponseParsers.add(new ExtensionsResponseParser(listener));
					mSocket.getOutputStream().write(jsonCommand.toString().concat("\n").getBytes());
					mSocket.getOutputStream().flush();
				} catch (IOException e) {
					e.printStackTrace();
					mMainHandler.post(new ResquestErrorReporter(listener, e.getMessage()));
				}
			}
		});
	}

	/**
	 * Requests the status hint of each extension; the reply only updates stored rows, and onDone
	 * carries no data.
	 */
	public void getHints(final HintsListener listener) {
		mExecutor.execute(new Runnable() {

			@Override
			public void run() {
				try {
					JsonObject jsonCommand = new JsonObject();
					jsonCommand.addProperty("action", "cmd_hints");
					Logger.i(TAG, "jsonCommand=" + jsonCommand.toString());
					mResponseParsers.add(new HintsResponseParser(listener));
					mSocket.getOutputStream().write(jsonCommand.toString().concat("\n").getBytes());
					mSocket.getOutputStream().flush();
				} catch (IOException e) {
					e.printStackTrace();
					mMainHandler.post(new ResquestErrorReporter(listener, e.getMessage()));
				}
			}
		});
	}

	/**
	 * Asks the server to originate a call from the user's own phone to number. The generated id is
	 * what links a later originate-hangup event to this request.
	 */
	public void placeCallback(final String number, final CallbackListener listener) {
		mExecutor.execute(new Runnable() {

			@Override
			public void run() {
				JsonObject jsonCommand = new JsonObject();
				// Extension, target and current time in milliseconds joined by dashes: extension
				// 100, number 555 and time 42 give 100-555-42, so two requests for the same number
				// differ by their time part.
				String id = Profile.getInstance(mApp).getExtension() + "-" + number + "-" + System.currentTimeMillis();

				// The caller number sent is the profile phone number, replaced by its formatted
				// form when the useE164Formatting preference is on.
				String cli = mApp.profile.getPhoneNumber();
				if (mApp.prefs.getBoolean("useE164Formatting", false)) {
					cli = mApp.profile.getFormattedNumber();
				}

				// With tenant code 7 and caller number 555 this gives Local/555@local-call-7/nm in
				// context local-call-7; the check below drops the tenant suffix from both when the
				// tenant code is empty.
				String from = "Local/"+cli+"@local-call-" + mApp.profile.getTenantCode() + "/nm";
				String context = "local-call-" + mApp.profile.getTenantCode();
				if (TextUtils.isEmpty(mApp.profile.getTenantCode())) {
					from = "Local/"+cli+"@local-call/nm";
					context = "local-call";
				}

				jsonCommand.addProperty("action", "call");
				jsonCommand.addProperty("from", from);
				jsonCommand.addProperty("context", context);
				jsonCommand.addProperty("to", number);
				jsonCommand.addProperty("variable", "LOCALCALL_TRANSFER=0,NO_TRANSFER=true,GLOCOMID=gloCOM_android");
				jsonCommand.addProperty("async", 1);
				jsonCommand.addProperty("priority", 1);
				// The same id is given to CallbackResponseParser below, which compares it with the
				// id field of originate-hangup events.
				jsonCommand.addProperty("glocom_id", id);
				Logger.i(TAG, "jsonCommand=" + jsonCommand.toString());
				try {
					// Placed in the list after any earlier callback parsers; processResponse
					// removes the first one it finds when a call reply fails.
					mResponseParsers.add(new CallbackResponseParser(id, listener));
					mSocket.getOutputStream().write(jsonCommand.toString().concat("\n").getBytes());
					mSocket.getOutputStream().flush();
				} catch (IOException e) {
					e.printStackTrace();
					mMainHandler.post(new ResquestErrorReporter(listener, e.getMessage()));
				}

			}
		});
	}

	/**
	 * Tears the connection down on a throwaway single-thread executor, so it does not queue behind
	 * the pool. listener must not be null, because onDone is posted without a check.
	 */
	public void destroy(final DestroyListener listener) {
		Logger.d(TAG, "destroy");
		ExecutorService destroyExecutor = Executors.newSingleThreadExecutor();
		destroyExecutor.execute(new Runnable() {

			@Override
			public void run() {
				Logger.i(TAG, "destroy runnable running");
				try {
					// The flags are cleared first so that a login started after this sees no
					// connection and opens a new socket.
					mSocketConnected = false;
					mUserLoggedIn = false;
					// Cancelling before closing makes the reader's resulting read failure skip the
					// PwDisconnected report, since the shutdown is deliberate.
					if (socketResponseProcessor != null) {
						socketResponseProcessor.cancel();
					}
					if (mSocket != null) {
						mSocket.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Posted in finally, so onDone fires on the main looper even when closing the
					// socket throws.
					mMainHandler.post(new Runnable() {
						public void run() {
							listener.onDone();
						}
					});
				}
			}
		});
		// Lets the executor's single thread end once the teardown task has run; the task itself is
		// not waited for.
		destroyExecutor.shutdown();
	}

	/**
	 * Sends auth2 with editions_only so the server reports the licensed editions;
	 * EditionsResponseParser handles the reply and, on success, goes on with the full login.
	 */
	private void getEditions(LoginListener listener) throws IOException {
		JsonObject jsonAuth = new JsonObject();
		jsonAuth.addProperty("action", "auth2");
		jsonAuth.addProperty("email", Profile.getInstance(mApp).getEmail());
		jsonAuth.addProperty("password", Profile.getInstance(mApp).getPassword());
		jsonAuth.addProperty("editions_only", 1);
		Logger.i(TAG, "jsonAuth=auth2 (editions only)");
		mResponseParsers.add(new EditionsResponseParser(listener));
		mSocket.getOutputStream().write(jsonAuth.toString().concat("\n").getBytes());
		mSocket.getOutputStream().flush();
	}

	/**
	 * Returns WAITING for a line that is not an auth2 reply, so the editions parser stays
	 * registered. For an auth2 reply it returns ACTION_SUCCEEDED after saving the edition, or
	 * RESPONSE_RECEIVED after posting an error response to the listener.
	 */
	private ResponseStatus parseEditions(JsonObject jsonResp, final LoginListener listener) throws JsonSyntaxException, IOException {
		Logger.d(TAG, "parseEditions");

		String action = "";
		boolean ok = false;
		// Stays -1 when the reply has no error_code and no known message below overrides it.
		int errorCode = -1;
		String message = "";

		if (jsonResp.has("action")) {
			action = jsonResp.get("action").getAsString();
		}

		if (jsonResp.has("success")) {
			int success = jsonResp.get("success").getAsInt();
			if (success == 1) {
				ok = true;
			} else {
				ok = false;
			}
		}

		if (jsonResp.has("message")) {
			message = jsonResp.get("message").getAsString();
		}

		if (jsonResp.has("error_code")) {
			errorCode = jsonResp.get("error_code").getAsInt();
		}

		ResponseStatus status;

		if (!action.equals("auth2")) {
			status = new ResponseStatus(ResponseStatus.WAITING);
		} else {
			Logger.i(TAG, "ok=" + ok);
			Logger.i(TAG, "message=" + message);
			Logger.i(TAG, "errorCode=" + errorCode);

			// map known server messages to error codes
			if (message.equalsIgnoreCase("Authentication failed")) {
				// A case-insensitive match of this message becomes AUTH_FAILED whatever error_code
				// the server sent.
				errorCode = PwApi.Errors.AUTH_FAILED;
			}

			// This exact message becomes INCOMPATIBLE_VERSIONS; the comparison is case-sensitive,
			// unlike the one above.
			if (message.equals("Your version of software is not compatible with the current service. Please contact your administrator.")) {
				errorCode = PwApi.Errors.INCOMPATIBLE_VERSIONS;
			}

			if (message.contains("License permits only")) {
				// A message containing this text is reported with error code 0.
				errorCode = 0;
			}

			// Success needs an editions field and no extension field; any other auth2 reply is
			// reported through the error branch with the code worked out above.
			if (ok && jsonResp.has("editions") && !jsonResp.has("extension")) {
				String editionsStr = jsonResp.get("editions").getAsString();
				Logger.i(TAG, "editionsStr: " + editionsStr);
				int edition = 0;
				if (!editionsStr.isEmpty()) {
					// Only the first comma-separated entry is used and it is capped at 1: "3,2"
					// gives 3 and then 1, "0" gives 0, and an empty string keeps 0.
					edition = Integer.valueOf(editionsStr.split(",")[0]);
					if (edition > 1) {
						edition = 1;
					}
				}
				// Saved to the profile so that doLogin can send it as the edition for servers with
				// API version 4 or lower.
				Profile.getInstance(mApp).setEdition(edition).save();

				status = new ResponseStatus(ResponseStatus.ACTION_SUCCEEDED);
			} else {
				final int error = errorCode;
				final String errorMessage = message;
				mMainHandler.post(new Runnable() {
					public void run() {
						listener.onLoginResponse(new LoginResponse(error, errorMessage));
					}
				});
				// error
				status = new ResponseStatus(ResponseStatus.RESPONSE_RECEIVED);
			}
		}
		return status;
	}

	/**
	 * Writes the sys_info request. listenerOnMainThread selects whether the parser posts the
	 * callback to the main looper or calls it on the reader thread; login passes false so its
	 * handlers can write the next command at once.
	 */
	private void doGetPbxWareSysInfo(final PbxWareSysInfoListener listener, boolean listenerOnMainThread) throws IOException {
		JsonObject jsonSysInfo = new JsonObject();
		jsonSysInfo.addProperty("action", "sys_info");
		Logger.i(TAG, "jsonSysInfo=" + jsonSysInfo.toString());
		// One PbxWareSysInfoResponseParser per request; it keeps the thread choice for both the
		// success and the error path.
		mResponseParsers.add(new PbxWareSysInfoResponseParser(listener, listenerOnMainThread));
		mSocket.getOutputStream().write(jsonSysInfo.toString().concat("\n").getBytes());
		mSocket.getOutputStream().flush();
	}

	/**
	 * Returns false for other actions, which leaves the parser registered; returns true for any
	 * cmd_pbxware_config reply, successful or not, so the parser is removed either way.
	 */
	private boolean parseConfigurationResponse(JsonObject jsonResp, final LoginListener listener) throws JsonSyntaxException,
			IOException {
		Logger.d(TAG, "parseConfigurationResponse");
		String action = "";
		boolean ok = false;

		if (jsonResp.has("action")) {
			action = jsonResp.get("action").getAsString();
		}

		if (jsonResp.has("success")) {
			int success = jsonResp.get("success").getAsInt();
			if (success == 1) {
				ok = true;
			} else {
				ok = false;
			}
		}

		if (!action.equals("cmd_pbxware_config")) {
			return false;
		} else {
			if (ok) {
				// fields is an array of name/value objects; names not checked below are ignored.
				JsonArray jsonFields = jsonResp.get("fields").getAsJsonArray();

				String voicemailNumber = "";
				String callForwardingOnNumber = "";
				String callForwardingOffNumber = "";
				String jabberId = "";
				String international = "";
				boolean tlsEnabled = false;
				String sipProxy = "";
				// 5060 is kept when the reply has no sip_port field.
				int sipPort = 5060;

				for (JsonElement e : jsonFields) {
					String name = e.getAsJsonObject().get("name").getAsString();
					String value = e.getAsJsonObject().get("value").getAsString();
					if (name.equals("cmd_voicemail")) {
						Logger.i(TAG, "cmd_voicemail: " + value);
						// Feature codes are stored with a leading star, e.g. value 97 becomes *97;
						// the same prefix is added for both call forwarding codes below.
						voicemailNumber = "*" + value;
					}
					if (name.equals("cmd_cf")) {
						Logger.i(TAG, "cmd_cf: " + value);
						callForwardingOnNumber = "*" + value;
					}
					if (name.equals("cmd_cf_off")) {
						Logger.i(TAG, "cmd_cf_off: " + value);
						callForwardingOffNumber = "*" + value;
					}
					if (name.equals("jabberid")) {
						Logger.i(TAG, "jabberid: " + value);
						jabberId = value;
					}
					if (name.equals("international")) {
						Logger.i(TAG, "international: " + value);
						international = value;
					}
					if (name.equals("glocom_sip_tls")) {
						Logger.i(TAG, "glocom_sip_tls: " + value);
						// Only the exact string 1 enables TLS; any other value, 0 included, leaves
						// it false.
						tlsEnabled = value.equals("1");
					}
					if (name.equals("glocom_sip_proxy")) {
						Logger.i(TAG, "glocom_sip_proxy: " + value);
						sipProxy = value;
					}
					if (name.equals("sip_port")) {
						Logger.i(TAG, "sip_port: " + value);
						// A non-numeric port throws here; ConfigurationResponseParser catches it
						// and reports it through the login listener's onError.
						sipPort = Integer.parseInt(value);

					}
				}
				// Fields missing from the reply are saved as empty strings, false or 5060,
				// replacing whatever the profile held before.
				mApp.profile.setVoicemailNumber(voicemailNumber).setCallForwardingOnNumber(callForwardingOnNumber)
						.setCallForwardingOffNumber(callForwardingOffNumber).setJabberId(jabberId).setInternational(international)
						.setTlsEnabled(tlsEnabled).setSipProxy(sipProxy).setSipPort(sipPort).save();

				Logger.i(TAG, "Got and saved configuration");
				// The login chain ends here; login does nothing further until destroy, a reader
				// error or a password change clears this flag.
				mUserLoggedIn = true;

				if (listener != null) {
					mMainHandler.post(new Runnable() {

						@Override
						public void run() {
							listener.onLoginResponse(new LoginResponse(true));
						}
					});
				}
				return true;
			} else if (listener != null) {
				// A failed configuration reply is reported with error code -1 and the server's
				// message, or an empty message when there is none.
				final String message = jsonResp.has("message") ? jsonResp.get("message").getAsString() : "";
				mMainHandler.post(new Runnable() {

					@Override
					public void run() {
						listener.onLoginResponse(new LoginResponse(-1, message));
					}
				});
			}
		}
		return true;
	}

	/**
	 * Builds the full auth2 command with the stored credentials, client details and the event
	 * subscription; forceLogin adds force_login, which the retry after USER_USES_OTHER_DEVICE
	 * uses.
	 */
	private void doLogin(final LoginListener listener, boolean forceLogin) throws IOException {
		Logger.d(TAG, "doLogin");
		JsonObject jsonAuth = new JsonObject();
		jsonAuth.addProperty("action", "auth2");
		jsonAuth.addProperty("email", mApp.profile.getEmail());
		jsonAuth.addProperty("password", mApp.profile.getPassword());
		// newer API versions use a fixed edition
		jsonAuth.addProperty("edition", pbxWareSysInfo.getApiVersion() > 4d ? PwApi.VALUE_EDITION_ANDROID : mApp.profile.getEdition());
		jsonAuth.addProperty("main_connection", 1);
		jsonAuth.addProperty("client_type", "glocom_android");
		jsonAuth.addProperty("client_name", "gloCOM GO Android v1.2");
		jsonAuth.addProperty("client_build_number", 70);
		jsonAuth.addProperty("glocom_type", 0);
		jsonAuth.addProperty("no_events", 0);
		// Sent as 1 on every login attempt, forced or not.
		jsonAuth.addProperty("logout_user_device", 1);

		if (forceLogin) {
			jsonAuth.addProperty("force_login", 1);
		}

		// Event names requested in the events object together with allow 1; processResponse builds
		// PwEvents from the lines the server sends for them.
		String[] eventsArray = { "user_event", "extension_hint", "reload", "event_voicemail_message_waiting", "event_avatar_changed",
				"event_mobile_phones_changed", "event_block_callerid", "event_call_forwarding", "event_glocom_originate_hangup" };
		JsonArray jsonEventsArray = new JsonArray();
		for (String event : eventsArray) {
			jsonEventsArray.add(new JsonPrimitive(event));
		}
		JsonObject jsonEventsList = new JsonObject();
		jsonEventsList.add("list", jsonEventsArray);
		jsonEventsList.addProperty("allow", 1);

		jsonAuth.add("events", jsonEventsList);

		Logger.i(TAG, "jsonAuth=auth2 forceLogin=" + forceLogin);
		// A fresh LoginResponseParser for each attempt, so a forced retry gets its own parser
		// after the previous one removed itself.
		mResponseParsers.add(new LoginResponseParser(listener));
		mSocket.getOutputStream().write(jsonAuth.toString().concat("\n").getBytes());
		mSocket.getOutputStream().flush();
	}

	/**
	 * Returns false for lines other than auth2 replies. An auth2 reply ends one of three ways:
	 * USER_USES_OTHER_DEVICE schedules a forced retry, a successful reply with an extension saves
	 * the credentials and requests configuration, and anything else is reported to the listener
	 * with the error code, message, protocol version and update flag.
	 */
	private boolean parseLoginResponse(JsonObject jsonResp, final LoginListener listener) throws IOException {
		String action = "";
		boolean ok = false;
		int errorCode = -1;
		String messageStr = "";
		// Read as a double here for the failure report; the success path below reads the same
		// field again as a string for the profile.
		double protocolVer = 0;
		int updateRequired = 0;

		if (jsonResp.has("action")) {
			action = jsonResp.get("action").getAsString();
		}

		if (jsonResp.has("success")) {
			int success = jsonResp.get("success").getAsInt();
			if (success == 1) {
				ok = true;
			} else {
				ok = false;
			}
		}

		if (jsonResp.has("error_code")) {
			errorCode = jsonResp.get("error_code").getAsInt();
		}

		if (jsonResp.has("message")) {
			messageStr = jsonResp.get("message").getAsString();
		}

		if (jsonResp.has("protocol_version")) {
			protocolVer = jsonResp.get("protocol_version").getAsDouble();
		}

		if (jsonResp.has("update_required")) {
			updateRequired = jsonResp.get("update_required").getAsInt();
		}

		if (!action.equals("auth2")) {
			return false;
		}

		Logger.i(TAG, "messageStr=" + messageStr + " protocolVersion=" + protocolVer + " updateRequired=" + updateRequired);

		// map known server messages to error codes
		if (messageStr.equalsIgnoreCase("Authentication failed")) {
			// Same message-to-code mapping as in parseEditions, so both login steps report the
			// same codes for the same server messages.
			errorCode = PwApi.Errors.AUTH_FAILED;
		}

		if (messageStr.equals("Your version of software is not compatible with the current service. Please contact your administrator.")) {
			errorCode = PwApi.Errors.INCOMPATIBLE_VERSIONS;
		}

		if (messageStr.contains("License permits only")) {
			errorCode = 0;
		}

		// Takes precedence over the success check below: a reply with this code is reported and
		// retried whatever its success value is.
		if (errorCode == PwApi.Errors.USER_USES_OTHER_DEVICE) {
			// report, wait and retry with force_login; the reader goes on reading meanwhile
			if (listener != null) {
				// The listener hears about the other device first; the forced retry follows
				// without asking the listener again.
				mMainHandler.post(new Runnable() {

					@Override
					public void run() {
						listener.onLoginResponse(new LoginResponse(PwApi.Errors.USER_USES_OTHER_DEVICE));
					}
				});
			}
			// The delay is counted on the main looper and the write then goes back to the pool,
			// keeping socket I/O off the main thread.
			mMainHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					mExecutor.execute(new Runnable() {

						@Override
						public void run() {
							try {
								// Adds force_login this time, so this branch is reached again only
								// if the server still answers with the same code.
								doLogin(listener, true);
							} catch (IOException e) {
								e.printStackTrace();
								mMainHandler.post(new ResquestErrorReporter(listener, e.getMessage()));
							}
						}
					});
				}
			}, LOGIN_RETRY_INTERVAL);
			// Returning true removes this parser; the retried doLogin registers a new one.
			return true;
		}

		// A successful reply carries extension, secret, editions and protocol_version; tenant_code
		// is optional and defaults to an empty string.
		if (ok && jsonResp.has("extension")) {
			String extension = jsonResp.get("extension").getAsString();
			String secret = jsonResp.get("secret").getAsString();
			String editions = jsonResp.get("editions").getAsString();
			String protocolVersion = jsonResp.get("protocol_version").getAsString();
			String tenantCode = "";
			if (jsonResp.has("tenant_code")) {
				tenantCode = jsonResp.get("tenant_code").getAsString();
			}
			// The secret and tenant code saved here are read later by other parts of the program,
			// e.g. placeCallback builds its channel from the tenant code.
			mApp.profile.setExtension(extension).setSecret(secret).setProtocolVersion(protocolVersion)
					.setTenantCode(tenantCode).save();
			Logger.i(TAG, "extension=" + extension);
			Logger.i(TAG, "editions=" + editions);
			Logger.i(TAG, "protocolVersion=" + protocolVersion);
			Logger.i(TAG, "tenantCode=" + tenantCode);
			Logger.i(TAG, "serverAddress: " + mApp.profile.getServerAddress());
			Logger.i(TAG, "serverPort: " + mApp.profile.getServerPort());
			// Written from the reader thread; the login listener is called again only when the
			// configuration reply arrives.
			getConfiguration(listener);
		} else if (listener != null) {
			// Failures carry the server's protocol version and whether it asks for an update, so
			// the listener can tell an outdated client apart from wrong credentials.
			final LoginResponse lr = new LoginResponse(errorCode, messageStr);
			lr.protocolVersion = protocolVer;
			// update_required counts only when it is exactly 1.
			lr.updateRequired = updateRequired == 1;
			mMainHandler.post(new Runnable() {

				@Override
				public void run() {
					listener.onLoginResponse(lr);
				}
			});
		}
		return true;
	}

	/**
	 * Requests the account's PBX configuration as the last login step; ConfigurationResponseParser
	 * keeps the login listener to report the result.
	 */
	private void getConfiguration(LoginListener listener) throws IOException {
		Logger.d(TAG, "getConfiguration");
		JsonObject jsonAuth = new JsonObject();
		jsonAuth.addProperty("action", "cmd_pbxware_config");
		Logger.i(TAG, "jsonAuth=" + jsonAuth.toString());
		mResponseParsers.add(new ConfigurationResponseParser(listener));
		mSocket.getOutputStream().write(jsonAuth.toString().concat("\n").getBytes());
		mSocket.getOutputStream().flush();
	}

	/**
	 * Mutable holder with chained setters. A single instance is updated in place, so a reference
	 * handed to a listener also shows values from later sys_info replies.
	 */
	public static class PbxWareSysInfo {

		public static final String FIELD_API_VERSION = "api_version";
		public static final String FIELD_LICENSE = "license";
		public static final String FIELD_PBXWARE_VERSION = "pbxware_version";

		/**
		 * -1 until a sys_info reply arrives; login compares it with 4 to choose between the old
		 * and the new login path.
		 */
		private double apiVersion = -1;
		private String license = "N/A";
		private String pbxWareVersion = "N/A";

		public PbxWareSysInfo() {
		}

		public double getApiVersion() {
			return apiVersion;
		}

		public PbxWareSysInfo setApiVersion(double apiVersion) {
			this.apiVersion = apiVersion;
			return this;
		}

		public String getLicense() {
			return license;
		}

		public PbxWareSysInfo setLicense(String license) {
			this.license = license;
			return this;
		}

		public String getPbxWareVersion() {
			return pbxWareVersion;
		}

		public PbxWareSysInfo setPbxWareVersion(String pbxWareVersion) {
			this.pbxWareVersion = pbxWareVersion;
			return this;
		}

		@Override
		public String toString() {
			return "PbxWareSysInfo{" +
					"apiVersion=" + apiVersion +
					", license='" + license + '\'' +
					", pbxWareVersion='" + pbxWareVersion + '\'' +
					'}';
		}
	}
	
	/**
	 * Outcome of a login attempt: the success constructor sets loginSuccessful, and the error
	 * constructors leave it false while setting errorCode and, optionally, message.
	 */
	public static class LoginResponse {
		public boolean loginSuccessful;
		public int errorCode;
		public String message = "";
		/**
		 * Filled only for failed auth2 replies; 0 when the server sent no protocol_version.
		 */
		public double protocolVersion = 0;
		/**
		 * True only when the server sent update_required 1 with a failed auth2 reply.
		 */
		public boolean updateRequired;

		public LoginResponse(int errorCode) {
			this.errorCode = errorCode;
		}

		public LoginResponse(int errorCode, String message) {
			this.errorCode = errorCode;
			this.message = message;
		}

		public LoginResponse(boolean loginSuccessful) {
			this.loginSuccessful = loginSuccessful;
		}
		
		public void setErrorMessage(String message) {
			this.message = message;
		}

		@Override
		public String toString() {
			return "LoginResponse [loginSuccessful=" + loginSuccessful + ", errorCode=" + errorCode + ", message=" + message + "]";
		}
	}

	/**
	 * Wraps a reason string from the server; getReason maps known reasons to localized text.
	 */
	public static class CallbackResponse {
		public String message = Errors.UNKNOWN_ERROR;

		public CallbackResponse(String message) {
			this.message = message;
		}

		/**
		 * Known reasons come back as localized strings read through App.app; anything else,
		 * UNKNOWN_ERROR included, falls through the switch and is returned unchanged. A null
		 * message makes the switch throw a NullPointerException.
		 */
		public String getReason() {
			String s = message;
			switch (message) {
				case CallbackResponse.Errors.LIMIT_EXCEEDED:
					s = App.app.getString(R.string.callback_limit_exceeded);
					break;
				case CallbackResponse.Errors.MAX_LIMIT_EXCEEDED:
					s = App.app.getString(R.string.callback_max_limit_exceeded);
					break;
				case CallbackResponse.Errors.DESTINATION_NOT_RECOGNIZED:
					s = App.app.getString(R.string.callback_destination_not_recognized);
					break;
				case CallbackResponse.Errors.DESTINATION_NOT_SUPPORTED:
					s = App.app.getString(R.string.callback_destination_not_supported);
					break;
				case CallbackResponse.Errors.NOT_AUTHORIZED:
					s = App.app.getString(R.string.callback_not_authorized);
					break;
				case CallbackResponse.Errors.USER_ACCOUNT_SUSPENDED:
					s = App.app.getString(R.string.callback_user_account_suspended);
					break;
				case CallbackResponse.Errors.INSUFFICIENT_ACCOUNT_BALANCE:
					s = App.app.getString(R.string.callback_insufficient_balance);
					break;
			}
			return s;
		}

		@Override
		public String toString() {
			return "CallbackResponse [message=" + message + "]";
		}

		/**
		 * Reason values compared against the reason field of originate-hangup events, plus the
		 * local UNKNOWN_ERROR marker that parseCallbackResponse uses for an unsuccessful reply.
		 */
		public static class Errors {
			public static final String LIMIT_EXCEEDED = "limit_exceeded";
			public static final String MAX_LIMIT_EXCEEDED = "max_limit_exceeded";
			public static final String UNKNOWN_ERROR = "UNKNOWN_ERROR";
			public static final String DESTINATION_NOT_RECOGNIZED = "destination_not_recognized";
			public static final String DESTINATION_NOT_SUPPORTED = "destination_not_supported";
			public static final String INSUFFICIENT_ACCOUNT_BALANCE = "insufficient_account_balance";
			public static final String USER_ACCOUNT_SUSPENDED = "user_account_suspended";
			public static final String NOT_AUTHORIZED = "not_authorized";
		}
	}

	/**
	 * Each implementation waits for replies of one action. parse is called with every line the
	 * reader does not consume itself, and it must remove its parser from mResponseParsers once it
	 * has matched, or it stays registered.
	 */
	private interface ResponseParser {
		public void parse(JsonObject data) throws MalformedJsonException;
	}

	/**
	 * Opens a plain TCP connection to the profile's server and asks for an upgrade with an ssl
	 * command. On success it layers TLS over that same connection, drops SSLv3 from the protocol
	 * list, narrows the cipher suites to those listed below and checks the server certificate
	 * against the host name.
	 */
	private void connectSocket() throws Exception {
		Logger.d(TAG, "connectSocket");
		SSLContext sc = SSLContext.getInstance("TLS");
		// Null managers select the platform's default key manager, trust manager and random
		// source.
		sc.init(null, null, null);
		SSLSocketFactory sf = sc.getSocketFactory();

		// Server address and port come from the profile, e.g. values found earlier through
		// resolveDns.
		Socket unsecureSocket = new Socket(Profile.getInstance(mApp).getServerAddress(), Profile.getInstance(mApp).getServerPort());

		JsonObject jsonAuth = new JsonObject();
		jsonAuth.addProperty("action", "ssl");
		unsecureSocket.getOutputStream().write(jsonAuth.toString().concat("\n").getBytes());
		unsecureSocket.getOutputStream().flush();

		// The reader is used for this single reply line only; afterwards the stream is taken over
		// by TLS.
		BufferedReader br = new BufferedReader(new InputStreamReader(unsecureSocket.getInputStream()));
		JsonObject jsonResponse;

		Gson gson = new Gson();
		// A connection closed before replying gives null here, Gson turns that into a null
		// element, and getAsJsonObject then throws, which login reports as CONNECTION_FAILED.
		String line = br.readLine();
		Logger.i(TAG, "line: " + line);
		jsonResponse = gson.fromJson(line, JsonElement.class).getAsJsonObject();
		// A reply without a success field throws at this point, ending the login the same way.
		boolean success = jsonResponse.get("success").getAsInt() == 1;

		if (!success) {
			unsecureSocket.close();
			// The plain socket is closed before the exception so the refused connection is not
			// left open.
			throw new SSLException("Server does not support SSL");
		}

		SSLParameters params = sc.getDefaultSSLParameters();
		ArrayList<String> protos = new ArrayList<String>(Arrays.asList(params.getProtocols()));
		Logger.d(TAG, "protocols: " + protos);
		// Removal is by name; when SSLv3 is not in the default list this does nothing.
		protos.remove("SSLv3");
		Logger.d(TAG, "protocols after removal: " + protos);
		ArrayList<String> secureCiphers = new ArrayList<String>(Arrays.asList(params.getCipherSuites()));
		Logger.d(TAG, "ciphers: " + secureCiphers);
		// Intersection of the platform's supported suites and these three, kept in the platform's
		// order.
		List<String> allowed = Arrays.asList("TLS_DHE_RSA_WITH_AES_256_CBC_SHA", "TLS_DHE_DSS_WITH_AES_256_CBC_SHA", "TLS_RSA_WITH_AES_256_CBC_SHA");
		secureCiphers.retainAll(allowed);
		// The narrowed list goes into the same parameters object, which is applied to the socket
		// below.
		params.setCipherSuites(secureCiphers.toArray(new String[secureCiphers.size()]));
		String serverAddress = Profile.getInstance(mApp).getServerAddress();
		// Wraps the already connected plain socket; autoClose true means closing the TLS socket
		// also closes it, and the port argument does not open a new connection.
		mSocket = (SSLSocket) sf.createSocket(unsecureSocket, serverAddress, 10005, true);
		mSocket.setSSLParameters(params);
		// Handshakes right away so that certificate failures surface here and not at the first
		// command write.
		mSocket.startHandshake();
		// An SSLSocket does not check the host name by itself, so the default HTTPS host name
		// verifier is applied to the session after the handshake.
		if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(serverAddress, mSocket.getSession())) {
			mSocket.close();
			throw new SSLException("Server certificate does not match host " + serverAddress);
		}
		// Set only after every check has passed, so a failed attempt leaves it false and the next
		// login tries again.
		mSocketConnected = true;
	}

	/**
	 * Finds the server address for an email domain through a DNS SRV lookup; the result reaches
	 * the listener on the main looper.
	 */
	public void resolveDns(final String emailAddress, final ResolveDnsListener listener) {
		Logger.d(TAG, "resolveDns emailAddress=" + emailAddress);

		mExecutor.execute(new Runnable() {

			@Override
			public void run() {
				doResolveDns(emailAddress, listener);
			}
		});
	}

	private boolean doResolveDns(String emailAddress, final ResolveDnsListener listener) {
		Logger.d(TAG, "doResolveDns emailAddress=" + emailAddress);

		String query = "";
		String emailDomainParts[] = emailAddress.split("@");
		query = "_pwproxy._tcp." + emailDomainParts[1];
		Logger.i(TAG, "looking up dns: query=" + query);
		Record[] records;
		try {
			// Lookup.run returns null when the lookup finds no records or fails, which is handled
			// just below.
			records = new Lookup(query, org.xbill.DNS.Type.SRV).run();
		} catch (TextParseException e) {
			e.printStackTrace();
			mMainHandler.post(new Runnable() {

				@Override
				public void run() {
					listener.onDnsResolutionFailed();
				}
			});
			return false;
		}
		if (records == null) {
			Logger.w(TAG, "No SRV records found for specified domain");
			mMainHandler.post(new Runnable() {

				@Override
				public void run() {
					listener.onDnsResolutionFailed();
				}
			});
		} else {
			// The first record is used as returned, without ordering by priority or weight.
			SRVRecord srv = (SRVRecord) records[0];
			// Drops the trailing root dot of the absolute DNS name: pbx.example.com. becomes
			// pbx.example.com.
			final String serverAddress = srv.getTarget().toString().replaceFirst("\\.$", "");
			final int serverPort = srv.getPort();
			Logger.i(TAG, "DNS resolved, serverAddress=" + serverAddress + " serverPort=" + serverPort);
			Logger.i(TAG, "serverAddress=" + Profile.getInstance(mApp).getServerAddress());
			mMainHandler.post(new Runnable() {

				@Override
				public void run() {
					listener.onDone(serverAddress, serverPort);
				}
			});
			return true;
		}
		// Reached after the no-records branch, so the listener has already been told about the
		// failure.
		return false;
	}

	/**
	 * Returns false for other actions. On success it replaces the stored voicemails with the new
	 * and old lists, each tagged with its folder, and passes only the new list to the listener; on
	 * failure the listener gets the server message.
	 */
	private boolean parseVoicemailListResponse(JsonObject jsonResp, final VoicemailListListener listener) throws JsonSyntaxException,
			IOException {
		String action = "";
		boolean ok = false;
		String message = "";

		if (jsonResp.has("action")) {
			action = jsonResp.get("action").getAsString();
		}

		if (jsonResp.has("success")) {
			int success = jsonResp.get("success").getAsInt();
			if (success == 1) {
				ok = true;
			} else {
				ok = false;
			}
		}

		if (jsonResp.has("message")) {
			message = jsonResp.get("message").getAsString();
		}

		if (!action.equals("cmd_vm_list")) {
			return false;
		} else {
			if (ok) {
				// The anonymous TypeToken subclass keeps the generic element type, so Gson builds
				// Voicemail objects and not generic maps.
				Type listType = new TypeToken<List<Voicemail>>() {
				}.getType();
				JsonElement jsonNewVoicemail = jsonResp.get("new");
				JsonElement jsonOldVoicemail = jsonResp.get("old");
				final List<Voicemail> newVoicemail = mGson.fromJson(jsonNewVoicemail, listType);
				final List<Voicemail> oldVoicemail = mGson.fromJson(jsonOldVoicemail, listType);

				// Deleting before saving makes the table hold exactly the server's two lists
				// afterwards; messages removed on the server disappear locally as well.
				Voicemail.deleteAll(App.db.getWritableDatabase());

				// The folder comes from which array a message was in, not from the message's own
				// fields.
				for (Voicemail voicemail : newVoicemail) {
					voicemail.setFolder(Voicemail.FOLDER_NEW);
				}

				for (Voicemail voicemail : oldVoicemail) {
					voicemail.setFolder(Voicemail.FOLDER_OLD);
				}

				Logger.i(TAG, "Got and saved voicemail list");
				Voicemail.saveAll(App.db.getWritableDatabase(), newVoicemail);
				Voicemail.saveAll(App.db.getWritableDatabase(), oldVoicemail);
				mMainHandler.post(new Runnable() {

					@Override
					public void run() {
						listener.onGotVoicemailList(newVoicemail);

					}
				});
			} else {
				final String msg = message;
				mMainHandler.post(new Runnable() {

					@Override
					public void run() {
						listener.onError(msg);

					}
				});

			}
			return true;
		}
	}

	private boolean parseVoicemailCountResponse(JsonObject jsonResp, final VoicemailCountListener listener) throws JsonSyntaxException,
			IOException {
		String action = "";
		boolean ok = false;
		String message = "";

		if (jsonResp.has("action")) {
			action = jsonResp.get("action").getAsString();
		}

		if (jsonResp.has("success")) {
			int success = jsonResp.get("success").getAsInt();
			if (success == 1) {
				ok = true;
			} else {
				ok = false;
			}
		}

		if (jsonResp.has("message")) {
			message = jsonResp.get("message").getAsString();
		}
		if (!action.equals("cmd_vm_count")) {
			return false;
		} else {
			if (ok) {
				// new and old are required integer fields in a successful reply.
				final int newVm = jsonResp.get("new").getAsInt();
				final int oldVm = jsonResp.get("old").getAsInt();
				Logger.i(TAG, "Got voicemail count");
				mMainHandler.post(new Runnable() {

					@Override
					public void run() {
						listener.onGotVoicemailCount(newVm, oldVm);
					}
				});
			} else {
				final String msg = message;
				mMainHandler.post(new Runnable() {

					@Override
					public void run() {
						listener.onError(msg);
					}
				});

			}
			return true;
		}
	}

	/**
	 * Returns false for other actions. A successful reply is decoded and written to disk before
	 * the listener is told, and both listener paths run on a pool thread.
	 */
	private boolean parseVoicemailFileResponse(Context context, JsonObject jsonResp, final VoicemailFileListener listener)
			throws JsonSyntaxException, IOException {
		String action = "";
		boolean ok = false;
		String message = "";

		if (jsonResp.has("action")) {
			action = jsonResp.get("action").getAsString();
		}

		if (jsonResp.has("success")) {
			int success = jsonResp.get("success").getAsInt();
			if (success == 1) {
				ok = true;
			} else {
				ok = false;
			}
		}

		if (jsonResp.has("message")) {
			message = jsonResp.get("message").getAsString();
		}

		if (!action.equals("cmd_vm_get_file")) {
			return false;
		} else {
			if (ok) {
				String content = jsonResp.get("content").getAsString();
				final String fileName = jsonResp.get("file").getAsString();
				final String folder = jsonResp.get("folder").getAsString();
				// Any folder other than new is stored under old, e.g. a message from a folder
				// named work lands in the old directory.
				decodeAndSaveVoicemail(context, content, fileName, folder.equals("new"));
				// after decoding and saving file notify listener
				Logger.i(TAG, "Got and saved voicemail");
				// Runs on the pool and not on the main looper, so the listener has to switch
				// threads itself before touching views.
				mExecutor.execute(new Runnable() {
					@Override
					public void run() {
						listener.onGotVoicemailFile(fileName, folder.equals("new"));
					}
				});
			} else {
				final String msg = message;
				// The error path uses the pool as well, matching the success path.
				mExecutor.execute(new Runnable() {

					@Override
					public void run() {
						listener.onError(msg);
					}
				});

			}
			return true;
		}
	}

	/**
	 * Returns false for other actions and true for any cmd_vm_move_to_folder reply; the reply only
	 * signals success or a message.
	 */
	private boolean parseVoicemailArchivedResponse(JsonObject jsonResp, final VoicemailManipulationListener listener) throws JsonSyntaxException,
			IOException {
		String action = "";
		boolean ok = false;
		String message = "";

		if (jsonResp.has("action")) {
			action = jsonResp.get("action").getAsString();
		}

		if (jsonResp.has("success")) {
			int success = jsonResp.get("success").getAsInt();
			if (success == 1) {
				ok = true;
			} else {
				ok = false;
			}
		}

		if (jsonResp.has("message")) {
			message = jsonResp.get("message").getAsString();
		}

		if (!action.equals("cmd_vm_move_to_folder")) {
			return false;
		} else {
			if (ok) {
				mMainHandler.post(new Runnable() {

					@Override
					public void run() {
						listener.onDone();
					}
				});
			} else {
				final String msg = message;
				mMainHandler.post(new Runnable() {

					@Override
					public void run() {
						listener.onError(msg);
					}
				});

			}
			return true;
		}
	}

	/**
	 * Same pattern as the archive parser for cmd_vm_delete replies.
	 */
	private boolean parseVoicemailDeletedResponse(JsonObject jsonResp, final VoicemailManipulationListener listener) throws JsonSyntaxException,
			IOException {
		String action = "";
		boolean ok = false;
		String message = "";

		if (jsonResp.has("action")) {
			action = jsonResp.get("action").getAsString();
		}

		if (jsonResp.has("success")) {
			int success = jsonResp.get("success").getAsInt();
			if (success == 1) {
				ok = true;
			} else {
				ok = false;
			}
		}

		if (jsonResp.has("message")) {
			message = jsonResp.get("message").getAsString();
		}

		if (!action.equals("cmd_vm_delete")) {
			return false;
		} else {
			Logger.d(TAG, "message=" + message);
			Logger.d(TAG, "action=" + action);
			Logger.d(TAG, "ok=" + ok);

			if (ok) {
				mMainHandler.post(new Runnable() {

					@Override
					public void run() {
						listener.onDone();
					}
				});
			} else {
				final String msg = message;
				mMainHandler.post(new Runnable() {

					@Override
					public void run() {
						listener.onError(msg);
					}
				});

			}
			return true;
		}
	}

	/**
	 * Returns false for other actions. On success each array element's members become PhoneNumber
	 * entries in JSON order, so an element with two members gives two numbers.
	 */
	private boolean parseMobilePhonesResponse(JsonObject jsonResp, final GetMobilePhonesListener listener) throws JsonSyntaxException,
			IOException {
		String action = "";
		boolean ok = false;
		String message = "";

		if (jsonResp.has("action")) {
			action = jsonResp.get("action").getAsString();
		}

		if (jsonResp.has("success")) {
			int success = jsonResp.get("success").getAsInt();
			if (success == 1) {
				ok = true;
			} else {
				ok = false;
			}
		}

		if (jsonResp.has("message")) {
			message = jsonResp.get("message").getAsString();
		}

		if (!action.equals("cmd_get_mobile_phones")) {
			return false;
		} else {
			Logger.d(TAG, "message=" + message);
			Logger.d(TAG, "action=" + action);
			Logger.d(TAG, "ok=" + ok);

			if (ok) {
				final List<CountryAndPhoneFragment.PhoneNumber> phoneNumbers = new ArrayList<CountryAndPhoneFragment.PhoneNumber>();
				// phones is required on success; its elements must be objects whose values are
				// strings.
				JsonArray jsonPhones = jsonResp.get("phones").getAsJsonArray();
				for (int i = 0; i < jsonPhones.size(); i++) {
					JsonObject jsonPhone = jsonPhones.get(i).getAsJsonObject();
					Set<Map.Entry<String, JsonElement>> members = jsonPhone.entrySet();
					for (Map.Entry<String, JsonElement> member : members) {
						String phoneNumber = member.getKey();
						String numberLabel = member.getValue().getAsString();
						phoneNumbers.add(new CountryAndPhoneFragment.PhoneNumber(phoneNumber, numberLabel));
					}
				}

				mMainHandler.post(new Runnable() {

					@Override
					public void run() {
						listener.onGotMobilePhones(phoneNumbers);
					}
				});
			} else {
				final String msg = message;
				mMainHandler.post(new Runnable() {

					@Override
					public void run() {
						listener.onError(msg);
					}
				});

			}
			return true;
		}
	}

	/**
	 * Returns false for other actions and true for any cmd_set_mobile_phones reply.
	 */
	private boolean parseSetMobilePhonesResponse(JsonObject jsonResp, final SetMobilePhonesListener listener) throws JsonSyntaxException,
			IOException {
		String action = "";
		boolean ok = false;
		String message = "";

		if (jsonResp.has("action")) {
			action = jsonResp.get("action").getAsString();
		}

		if (jsonResp.has("success")) {
			int success = jsonResp.get("success").getAsInt();
			if (success == 1) {
				ok = true;
			} else {
				ok = false;
			}
		}

		if (jsonResp.has("message")) {
			message = jsonResp.get("message").getAsString();
		}

		if (!action.equals("cmd_set_mobile_phones")) {
			return false;
		} else {

			Logger.d(TAG, "message=" + message);
			Logger.d(TAG, "action=" + action);
			Logger.d(TAG, "ok=" + ok);

			if (ok) {
				mMainHandler.post(new Runnable() {

					@Override
					public void run() {
						listener.onDone();
					}
				});
			} else {
				final String msg = message;
				mMainHandler.post(new Runnable() {

					@Override
					public void run() {
						listener.onError(msg);
					}
				});

			}
			return true;
		}
	}

	/**
	 * Returns false for other actions and true for any cmd_set_avatar reply.
	 */
	private boolean parseChangeAvatarResponse(JsonObject jsonResp, final ChangeAvatarListener listener) throws JsonSyntaxException,
			IOException {
		String action = "";
		boolean ok = false;
		String message = "";

		if (jsonResp.has("action")) {
			action = jsonResp.get("action").getAsString();
		}

		if (jsonResp.has("success")) {
			int success = jsonResp.get("success").getAsInt();
			if (success == 1) {
				ok = true;
			} else {
				ok = false;
			}
		}

		if (jsonResp.has("message")) {
			message = jsonResp.get("message").getAsString();
		}

		if (!action.equals("cmd_set_avatar")) {
			return false;
		} else {
			Logger.d(TAG, "ChangeAvatarResponseParser running...");
			Logger.d(TAG, "message=" + message);
			Logger.d(TAG, "action=" + action);
			Logger.d(TAG, "ok=" + ok);

			if (ok) {
				mMainHandler.post(new Runnable() {

					@Override
					public void run() {
						listener.onDone();
					}
				});
			} else {
				final String msg = message;
				mMainHandler.post(new Runnable() {

					@Override
					public void run() {
						listener.onError(msg);
					}
				});
			}
			return true;
		}
	}

	/**
	 * Returns false for other actions. On success it stores the extensions, collects their
	 * department names for the listener and updates the user's own profile from the extension that
	 * matches the stored extension number.
	 */
	private boolean parseExtensionsResponse(JsonObject jsonResp, final ExtensionsListener listener) throws JsonSyntaxException,
			IOException {
		Logger.d(TAG, "parseExtensionsResponse");
		String action = "";
		boolean ok = false;
		String message = "";

		if (jsonResp.has("action")) {
			action = jsonResp.get("action").getAsString();
		}

		if (jsonResp.has("success")) {
			int success = jsonResp.get("success").getAsInt();
			if (success == 1) {
				ok = true;
			} else {
				ok = false;
			}
		}

		if (jsonResp.has("message")) {
			message = jsonResp.get("message").getAsString();
		}

		Logger.i(TAG, "getExtensions action=" + action);

		if (!action.equals("extensions")) {
			return false;
		} else {
			Logger.i(TAG, "got extensions response");
			Logger.i(TAG, "success: " + ok);

			if (ok) {
				List<Extension> extensions = new ArrayList<Extension>();
				JsonArray jsonExtensions = jsonResp.get("extensions").getAsJsonArray();
				Logger.i(TAG, "jsonExtensions size: " + jsonExtensions.size());
				final Set<String> departments = new HashSet<String>();
				// All is added first, so the set handed to the listener contains it even when the
				// list is empty.
				departments.add("All");
				for (JsonElement jsonExt : jsonExtensions) {
					Extension ext = new Extension(jsonExt.getAsJsonObject());
					// Extensions without a department are put under Uncategorized by adding to the
					// list getDepartments returns, so that name also appears in the department
					// set.
					if (ext.getDepartments().isEmpty()) {
						ext.getDepartments().add("Uncategorized");
					}
					for (String d : ext.getDepartments()) {
						if (!departments.contains(d)) {
							departments.add(d);
						}
					}
					// update own profile from own extension
					if (ext.extension.equals(mApp.profile.getExtension())) {
						// Own name, departments and avatar are taken from the server list, keeping
						// the profile in step with changes made elsewhere.
						String avatarFileName = ext.getAvatarFileName();
						String defaultPhoneNumber = ext.getDefaultPhoneNumber();
						String name = ext.name;
						mApp.profile.setName(name).setDepartments(ext.getDepartmentsAsString()).save();
						// An empty avatar name leaves the stored avatar unchanged instead of
						// clearing it.
						if (!TextUtils.isEmpty(avatarFileName)) {
							mApp.profile.setAvatarFileName(avatarFileName).save();
						}
						Logger.d(TAG, "my name: " + name);
						Logger.d(TAG, "my avatar: " + avatarFileName);
						Logger.d(TAG, "my defaultPhoneNumber: " + defaultPhoneNumber);
					}
					extensions.add(ext);
				}
				// All extensions are saved in one call after the loop, so a parse error part way
				// through stores none of them.
				Extension.saveAll(App.db.getWritableDatabase(), extensions);
				mMainHandler.post(new Runnable() {

					@Override
					public void run() {
						// The listener gets department names only; the extensions themselves are
						// read back from the database.
						listener.onExtensionsLoaded(departments);
					}
				});
			} else {
				final String msg = message;
				mMainHandler.post(new Runnable() {

					@Override
					public void run() {
						listener.onError(msg);
					}
				});
			}
			return true;
		}
	}

	/**
	 * Returns false for other actions. On success it updates only the hint column of each listed
	 * extension; extensions not in the reply keep their stored hint.
	 */
	private boolean parseHintsResponse(JsonObject jsonResp, final HintsListener listener) throws JsonSyntaxException,
			IOException {
		Logger.d(TAG, "parseHintsResponse");
		String action = "";

		if (jsonResp.has("action")) {
			action = jsonResp.get("action").getAsString();
		}

		Logger.i(TAG, "getExtensions action=" + action);

		if (!action.equals("cmd_hints")) {
			return false;
		} else {
			boolean ok = false;
			String message = "";

			if (jsonResp.has("success")) {
				int success = jsonResp.get("success").getAsInt();
				if (success == 1) {
					ok = true;
				} else {
					ok = false;
				}
			}

			if (jsonResp.has("message")) {
				message = jsonResp.get("message").getAsString();
			}

			Logger.i(TAG, "got hints response");
			Logger.i(TAG, "success: " + ok);

			if (ok) {
				JsonArray jsonHints = jsonResp.get("hints").getAsJsonArray();
				Logger.i(TAG, "jsonHints size: " + jsonHints.size());
				// One ContentValues is cleared and reused for each row, so no value from a
				// previous extension carries over.
				ContentValues cv = new ContentValues();
				for (JsonElement jsonExt : jsonHints) {
					String ext = jsonExt.getAsJsonObject().get("ext").getAsString();
					int hint = jsonExt.getAsJsonObject().get("hint").getAsInt();
					cv.clear();
					cv.put("hint", hint);
					Extension.update(App.db.getWritableDatabase(), ext, cv);
				}
				mMainHandler.post(new Runnable() {

					@Override
					public void run() {
						listener.onDone();
					}
				});
			} else {
				final String msg = message;
				mMainHandler.post(new Runnable() {

					@Override
					public void run() {
						listener.onError(msg);
					}
				});
			}
			return true;
		}
	}

	/**
	 * Matches either the call reply or an originate-hangup event. For the hangup event it reports
	 * failure directly on the reader thread when the event's id equals callbackId, then goes on to
	 * the success check, which posts onCallPlaced or an UNKNOWN_ERROR failure on the main looper.
	 */
	private boolean parseCallbackResponse(JsonObject jsonResp, String callbackId, final CallbackListener listener)
			throws JsonSyntaxException, IOException {
		Logger.d(TAG, "parseCallbackResponse");
		String action = "";
		boolean ok = false;
		String message = "";
		String event = "";

		if (jsonResp.has("event")) {
			event = jsonResp.get("event").getAsString();
		}

		if (jsonResp.has("action")) {
			action = jsonResp.get("action").getAsString();
		}

		if (jsonResp.has("success")) {
			int success = jsonResp.get("success").getAsInt();
			if (success == 1) {
				ok = true;
			} else {
				ok = false;
			}
		}

		if (jsonResp.has("message")) {
			message = jsonResp.get("message").getAsString();
		}

		Logger.i(TAG, "ok=" + ok);
		Logger.i(TAG, "action=" + action);
		Logger.i(TAG, "event=" + event);
		Logger.i(TAG, "message=" + message);

		if (action.equals("call") || event.equals("event_glocom_originate_hangup")) {
			if (event.equals("event_glocom_originate_hangup")) {
				String glocomId = jsonResp.get("glocom_id").getAsString();
				String hangupReason = jsonResp.get("reason").getAsString();
				// Hangup events for other callback requests are still consumed by this parser
				// because the method returns true below.
				if (glocomId.equals(callbackId)) {
					listener.onCallFailed(new CallbackResponse(hangupReason));
				}
			}

			if (ok) {
				mMainHandler.post(new Runnable() {

					@Override
					public void run() {
						listener.onCallPlaced();
					}
				});
			} else {
				mMainHandler.post(new Runnable() {

					@Override
					public void run() {
						listener.onCallFailed(new CallbackResponse(CallbackResponse.Errors.UNKNOWN_ERROR));
					}
				});
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns false for other actions. On success it updates the shared holder and calls onDone on
	 * the thread listenerOnMainThread selects; a failure whose message contains Authorization
	 * required. is answered with fixed version 4 defaults instead of an error.
	 */
	private boolean parsePbxWareSysInfoResponse(JsonObject jsonResp, final PbxWareSysInfoListener listener,
			boolean listenerOnMainThread) throws JsonSyntaxException, IOException {
		Logger.d(TAG, "parsePbxWareSysInfoResponse");
		String action = "";

		if (jsonResp.has("action")) {
			action = jsonResp.get("action").getAsString();
		}

		if (!action.equals("sys_info")) {
			return false;
		} else {
			boolean ok = false;
			String message = "";
			String event = "";

			Logger.i(TAG, "ok=" + ok);
			Logger.i(TAG, "action=" + action);
			Logger.i(TAG, "event=" + event);
			Logger.i(TAG, "message=" + message);

			if (jsonResp.has("event")) {
				jsonResp.get("event").getAsString();
			}

			if (jsonResp.has("success")) {
				int success = jsonResp.get("success").getAsInt();
				if (success == 1) {
					ok = true;
				} else {
					ok = false;
				}
			}

			if (jsonResp.has("message")) {
				message = jsonResp.get("message").getAsString();
			}

			// api_version, license and pbxware_version are required in a successful reply.
			if (ok) {
				double apiVersion = jsonResp.get("api_version").getAsDouble();
				String license = jsonResp.get("license").getAsString();
				String pbxWareVersion = jsonResp.get("pbxware_version").getAsString();
				Logger.i(TAG, "apiVersion: " + apiVersion);
				Logger.i(TAG, "license: " + license);
				Logger.i(TAG, "pbxWareVersion: " + pbxWareVersion);
				// Updates the shared holder in place, so getPbxWareSysInfo and the API version
				// checks in login and doLogin see the new values.
				pbxWareSysInfo.setApiVersion(apiVersion).setLicense(license).setPbxWareVersion(pbxWareVersion);
				if (listenerOnMainThread) {
					mMainHandler.post(new Runnable() {

						@Override
						public void run() {
							listener.onDone(pbxWareSysInfo);
						}
					});
				} else {
					// Called on the reader thread; this is the path login uses, so its handler can
					// write the next command straight away.
					listener.onDone(pbxWareSysInfo);
				}
			} else if (message.contains("Authorization required.")) {
				// server without sys_info support, assume API version 4
				pbxWareSysInfo.setApiVersion(4.0).setLicense("0xDEADBEEF").setPbxWareVersion("4.0");
				// With version 4.0 stored here, login goes on through the editions step.
				if (listenerOnMainThread) {
					mMainHandler.post(new Runnable() {

						@Override
						public void run() {
							listener.onDone(pbxWareSysInfo);
						}
					});
				} else {
					listener.onDone(pbxWareSysInfo);
				}
			} else {
				final String msg = message;
				Log.d(TAG, "listenerOnMainThread=" + listenerOnMainThread);
				if (listenerOnMainThread) {
					mMainHandler.post(new Runnable() {

						@Override
						public void run() {
							listener.onError(msg);
						}
					});
				} else {
					// Also on the reader thread when listenerOnMainThread is false; login's
					// onError handler then tries doLogin anyway.
					listener.onError(msg);
				}
			}
			return true;
		}
	}

	/**
	 * Returns false for other actions and true for any cmd_start_stop_events reply, reporting
	 * onDone or onError on the main looper.
	 */
	private boolean parseStartStopPwEventsResponse(JsonObject jsonResp, final StartStopPwEventsListener listener)
			throws JsonSyntaxException, IOException {
		Logger.d(TAG, "parseStartStopPwEventsResponse");
		String action = "";
		boolean ok = false;
		String message = "";
		String event = "";

		if (jsonResp.has("event")) {
			event = jsonResp.get("event").getAsString();
		}

		if (jsonResp.has("action")) {
			action = jsonResp.get("action").getAsString();
		}

		if (jsonResp.has("success")) {
			int success = jsonResp.get("success").getAsInt();
			if (success == 1) {
				ok = true;
			} else {
				ok = false;
			}
		}

		if (jsonResp.has("message")) {
			message = jsonResp.get("message").getAsString();
		}

		Logger.i(TAG, "ok=" + ok);
		Logger.i(TAG, "action=" + action);
		Logger.i(TAG, "event=" + event);
		Logger.i(TAG, "message=" + message);

		if (action.equals("cmd_start_stop_events")) {
			if (ok) {
				mMainHandler.post(new Runnable() {

					@Override
					public void run() {
						listener.onDone();
					}
				});
			} else {
				final String msg = message;
				mMainHandler.post(new Runnable() {

					@Override
					public void run() {
						listener.onError(msg);
					}
				});
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns false for non-auth2 lines. On success it saves the returned credentials like a login
	 * does and then closes the connection, so the next request needs a new login; on failure the
	 * listener gets the server message.
	 */
	private boolean parseChangePasswordResponse(JsonObject jsonResp, final ChangePasswordListener listener)
			throws JsonSyntaxException, IOException {
		Logger.d(TAG, "parseChangePasswordResponse");
		String action = "";
		boolean ok = false;
		String message = "";
		String event = "";

		if (jsonResp.has("event")) {
			event = jsonResp.get("event").getAsString();
		}

		if (jsonResp.has("action")) {
			action = jsonResp.get("action").getAsString();
		}

		if (jsonResp.has("success")) {
			int success = jsonResp.get("success").getAsInt();
			if (success == 1) {
				ok = true;
			} else {
				ok = false;
			}
		}

		if (jsonResp.has("message")) {
			message = jsonResp.get("message").getAsString();
		}

		Logger.i(TAG, "ok=" + ok);
		Logger.i(TAG, "action=" + action);
		Logger.i(TAG, "event=" + event);
		Logger.i(TAG, "message=" + message);

		if (!action.equals("auth2")) {
			return false;
		} else {
			if (ok) {
				String extension = jsonResp.get("extension").getAsString();
				String secret = jsonResp.get("secret").getAsString();
				String editions = jsonResp.get("editions").getAsString();
				String protocolVersion = jsonResp.get("protocol_version").getAsString();
				String tenantCode = "";
				if (jsonResp.has("tenant_code")) {
					tenantCode = jsonResp.get("tenant_code").getAsString();
				}
				// The extension, secret, protocol version and tenant code from the reply replace
				// the stored ones, the same fields parseLoginResponse saves.
				mApp.profile.setExtension(extension).setSecret(secret).setProtocolVersion(protocolVersion)
						.setTenantCode(tenantCode).save();
				Logger.i(TAG, "extension=" + extension);
				Logger.i(TAG, "editions=" + editions);
				Logger.i(TAG, "protocolVersion=" + protocolVersion);
				Logger.i(TAG, "tenantCode=" + tenantCode);
				Logger.w(TAG,
						"Closing socket, because pwproxy can't use same connection for changing password and login with new credentials. (Alex? wtf man)");
				// Setting cancel first makes the read loop stop without posting PwDisconnected for
				// this closing.
				if (socketResponseProcessor != null) {
					socketResponseProcessor.cancel();
				}
				// This runs on the reader thread itself; with cancel set, startListening exits
				// after the current line instead of reading the closed socket.
				mSocket.close();
				mSocketConnected = false;
				mUserLoggedIn = false;
				// onDone is posted after the flags are cleared, so a login started from the
				// callback opens a new socket.
				mMainHandler.post(new Runnable() {

					@Override
					public void run() {
						listener.onDone();
					}
				});
			} else {
				final String msg = message;
				mMainHandler.post(new Runnable() {

					@Override
					public void run() {
						listener.onError(msg);
					}
				});
			}
			return true;
		}
	}

	/**
	 * Writes the decoded bytes to voicemail/new/ or voicemail/old/ under the app's files
	 * directory, replacing a file of the same name.
	 */
	private static void decodeAndSaveVoicemail(Context context, String data, String fileName, boolean newVm) throws IOException {
		Logger.d(TAG, "decodeAndSaveVoicemail fileName=" + fileName + " newVm=" + newVm);
		// Base64.DEFAULT decoding skips the line breaks the server may have put into the content.
		byte[] decoded = Base64.decode(data, Base64.DEFAULT);
		String folder;
		if (newVm) {
			folder = "new";
		} else {
			folder = "old";
		}
		try {
			File dirs = new File(context.getFilesDir() + "/voicemail/" + folder + "/");
			// mkdirs returns false when the folders already exist, which is why its result is not
			// checked.
			dirs.mkdirs();
			File file = new File(context.getFilesDir() + "/voicemail/" + folder + "/" + fileName);
			// Opened with append false, so a repeated download overwrites the earlier copy;
			// try-with-resources closes the stream even if the write fails.
			try (FileOutputStream os = new FileOutputStream(file, false)) {
				os.write(decoded);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Rethrown after logging so VoicemailFileResponseParser reports it through the
			// listener's onError.
			throw e;
		}
	}

	/**
	 * Asks the server to start or stop sending events on this connection: noPwEvents true sends
	 * start 0, false sends start 1.
	 */
	public void startStopPwEvents(final boolean noPwEvents, final StartStopPwEventsListener listener) {
		mExecutor.execute(new Runnable() {

			@Override
			public void run() {
				JsonObject jsonCommand = new JsonObject();
				jsonCommand.addProperty("action", "cmd_start_stop_events");
				jsonCommand.addProperty("start", noPwEvents ? 0 : 1);
				Logger.i(TAG, "jsonCommand=" + jsonCommand.toString());
				try {
					mResponseParsers.add(new StartStopPwEventsResponseParser(listener));
					mSocket.getOutputStream().write(jsonCommand.toString().concat("\n").getBytes());
					mSocket.getOutputStream().flush();
				} catch (Exception e) {
					e.printStackTrace();
					mMainHandler.post(new ResquestErrorReporter(listener, e.getMessage()));
				}
			}
		});
	}

	/**
	 * Asks which optional server features are available; the reply is stored in pbxwareConfig
	 * before onDone.
	 */
	public void checkSystemFeatures(final SystemFeaturesListener listener) {
		mExecutor.execute(new Runnable() {

			@Override
			public void run() {
				JsonObject jsonCommand = new JsonObject();
				jsonCommand.addProperty("action", "cmd_sys_features");
				Logger.i(TAG, "jsonCommand=" + jsonCommand.toString());
				try {
					mResponseParsers.add(new SystemFeaturesResponseParser(listener));
					mSocket.getOutputStream().write(jsonCommand.toString().concat("\n").getBytes());
					mSocket.getOutputStream().flush();
				} catch (Exception e) {
					e.printStackTrace();
					mMainHandler.post(new ResquestErrorReporter(listener, e.getMessage()));
				}
			}
		});
	}

	/**
	 * Sets caller ID blocking for the user's calls; the reply only reports success or a message.
	 */
	public void setBlockCallerId(final boolean blocked, final boolean nextCallOnly, final BlockCallerIdListener listener) {
		mExecutor.execute(new Runnable() {

			@Override
			public void run() {
				JsonObject jsonCommand = new JsonObject();
				jsonCommand.addProperty("action", "cmd_block_callerid");
				// 2 blocks only the next call
				if (nextCallOnly) {
					jsonCommand.addProperty("block", 2);
				} else {
					// nextCallOnly takes precedence over blocked, so blocked is ignored whenever
					// it is set.
					jsonCommand.addProperty("block", blocked ? 1 : 0);
				}
				Logger.i(TAG, "jsonCommand=" + jsonCommand.toString());
				try {
					mResponseParsers.add(new BlockCallerIdParser(listener));
					mSocket.getOutputStream().write(jsonCommand.toString().concat("\n").getBytes());
					mSocket.getOutputStream().flush();
				} catch (Exception e) {
					e.printStackTrace();
					mMainHandler.post(new ResquestErrorReporter(listener, e.getMessage()));
				}
			}
		});
	}

	public void getBlockCallerIdStatus(final BlockCallerIdStatusListener listener) {
		mExecutor.execute(new Runnable() {

			@Override
			public void run() {
				JsonObject jsonCommand = new JsonObject();
				jsonCommand.addProperty("action", "cmd_get_block_callerid_status");
				Logger.i(TAG, "jsonCommand=" + jsonCommand.toString());
				try {
					mResponseParsers.add(new BlockCallerIdStatusParser(listener));
					mSocket.getOutputStream().write(jsonCommand.toString().concat("\n").getBytes());
					mSocket.getOutputStream().flush();
				} catch (Exception e) {
					e.printStackTrace();
					mMainHandler.post(new ResquestErrorReporter(listener, e.getMessage()));
				}
			}
		});
	}

	/**
	 * Turns call forwarding on or off, optionally with a target number.
	 */
	public void setCallForwardingEnabled(final boolean enabled, final String number, final CallForwardingListener listener) {
		mExecutor.execute(new Runnable() {

			@Override
			public void run() {
				JsonObject jsonCommand = new JsonObject();
				jsonCommand.addProperty("action", "cmd_call_forwarding");
				jsonCommand.addProperty("on", enabled ? 1 : 0);
				// cf_number is left out of the command when number is null or empty.
				if (!TextUtils.isEmpty(number)) {
					jsonCommand.addProperty("cf_number", number);
				}
				Logger.i(TAG, "jsonCommand=" + jsonCommand.toString());
				try {
					mResponseParsers.add(new CallForwardingParser(listener));
					mSocket.getOutputStream().write(jsonCommand.toString().concat("\n").getBytes());
					mSocket.getOutputStream().flush();
				} catch (Exception e) {
					e.printStackTrace();
					mMainHandler.post(new ResquestErrorReporter(listener, e.getMessage()));
				}
			}
		});
	}

	/**
	 * Requests whether forwarding is on and which numbers are set; both come back through
	 * CallForwardingStatusListener.onDone.
	 */
	public void getCallForwardingStatus(final CallForwardingStatusListener listener) {
		mExecutor.execute(new Runnable() {

			@Override
			public void run() {
				JsonObject jsonCommand = new JsonObject();
				jsonCommand.addProperty("action", "cmd_get_call_forwarding_status");
				Logger.i(TAG, "jsonCommand=" + jsonCommand.toString());
				try {
					mResponseParsers.add(new CallForwardingStatusParser(listener));
					mSocket.getOutputStream().write(jsonCommand.toString().concat("\n").getBytes());
					mSocket.getOutputStream().flush();
				} catch (Exception e) {
					e.printStackTrace();
					mMainHandler.post(new ResquestErrorReporter(listener, e.getMessage()));
				}
			}
		});
	}

	/**
	 * Requests the set of enabled enhanced services; the reply's enabled array becomes a set for
	 * the listener.
	 */
	public void getEnabledEnhancedServices(final EnhancedServicesResponseListener listener) {
		mExecutor.execute(new Runnable() {

			@Override
			public void run() {
				JsonObject jsonCommand = new JsonObject();
				jsonCommand.addProperty("action", "cmd_get_enhanced_services");
				Logger.i(TAG, "jsonCommand=" + jsonCommand.toString());
				try {
					mResponseParsers.add(new EnhancedServicesResponseParser(listener));
					mSocket.getOutputStream().write(jsonCommand.toString().concat("\n").getBytes());
					mSocket.getOutputStream().flush();
				} catch (Exception e) {
					e.printStackTrace();
					mMainHandler.post(new ResquestErrorReporter(listener, e.getMessage()));
				}
			}
		});
	}

	/**
	 * Like the other parsers below, it removes itself once its parse method reports a match or
	 * throws, and reports exceptions to the listener's onError on the main looper.
	 */
	private class ChangePasswordResponseParser implements ResponseParser {

		ChangePasswordListener listener;

		public ChangePasswordResponseParser(ChangePasswordListener listener) {
			this.listener = listener;
		}

		@Override
		public void parse(final JsonObject data) {
			Logger.d(TAG, "ChangePasswordListener running...");
			try {
				boolean gotResponse = parseChangePasswordResponse(data, listener);
				if (gotResponse) {
					// Removing inside parse is allowed because the reader iterates a snapshot of
					// the copy-on-write list; the current line is still offered to the parsers
					// after this one.
					mResponseParsers.remove(this);
				}
			} catch (final Exception e) {
				e.printStackTrace();
				// Also removed on failure, so a malformed reply does not leave the parser matching
				// later lines.
				mResponseParsers.remove(this);
				mMainHandler.post(new Runnable() {

					@Override
					public void run() {
						listener.onError(e.getMessage());
					}
				});
			}
		}
	}

	/**
	 * Hands cmd_get_mobile_phones replies to parseMobilePhonesResponse.
	 */
	private class GetMobilePhonesResponseParser implements ResponseParser {

		GetMobilePhonesListener listener;

		public GetMobilePhonesResponseParser(GetMobilePhonesListener listener) {
			this.listener = listener;
		}

		@Override
		public void parse(final JsonObject data) {
			Logger.d(TAG, "GetMobilePhonesResponseParser running...");
			try {
				boolean gotResponse = parseMobilePhonesResponse(data, listener);
				if (gotResponse) {
					mResponseParsers.remove(this);
				}
			} catch (final Exception e) {
				e.printStackTrace();
				mResponseParsers.remove(this);
				mMainHandler.post(new Runnable() {

					@Override
					public void run() {
						listener.onError(e.getMessage());
					}
				});
			}
		}
	}

	/**
	 * Hands cmd_set_avatar replies to parseChangeAvatarResponse and reports exceptions through the
	 * same listener.
	 */
	private class ChangeAvatarResponseParser implements ResponseParser {

		ChangeAvatarListener listener;

		public ChangeAvatarResponseParser(ChangeAvatarListener listener) {
			this.listener = listener;
		}

		@Override
		public void parse(final JsonObject data) {
			try {
				boolean gotResponse = parseChangeAvatarResponse(data, listener);
				if (gotResponse) {
					mResponseParsers.remove(this);
				}
			} catch (final Exception e) {
				e.printStackTrace();
				mResponseParsers.remove(this);
				mMainHandler.post(new Runnable() {

					@Override
					public void run() {
						listener.onError(e.getMessage());
					}
				});
			}
		}
	}

	/**
	 * Hands cmd_set_mobile_phones replies to parseSetMobilePhonesResponse.
	 */
	private class SetMobilePhonesResponseParser implements ResponseParser {

		SetMobilePhonesListener listener;

		public SetMobilePhonesResponseParser(SetMobilePhonesListener listener) {
			this.listener = listener;
		}

		@Override
		public void parse(final JsonObject data) {
			Logger.d(TAG, "SetMobilePhonesResponseParser running...");

			try {
				boolean gotResponse = parseSetMobilePhonesResponse(data, listener);
				if (gotResponse) {
					mResponseParsers.remove(this);
				}
			} catch (final Exception e) {
				e.printStackTrace();
				mResponseParsers.remove(this);
				mMainHandler.post(new Runnable() {

					@Override
					public void run() {
						listener.onError(e.getMessage());
					}
				});
			}
		}
	}

	/**
	 * Hands cmd_vm_list replies to parseVoicemailListResponse.
	 */
	private class VoicemailListResponseParser implements ResponseParser {

		VoicemailListListener listener;

		public VoicemailListResponseParser(VoicemailListListener listener) {
			this.listener = listener;
		}

		@Override
		public void parse(final JsonObject data) {
			Logger.d(TAG, "VoicemailListParser running...");
			try {
				boolean gotResponse = parseVoicemailListResponse(data, listener);
				if (gotResponse) {
					mResponseParsers.remove(this);
				}
			} catch (final JsonSyntaxException | IOException e) {
				// Only JsonSyntaxException and IOException are caught here; other runtime
				// exceptions leave parse and end startListening, with SocketResponseProcessor.run
				// handling them.
				e.printStackTrace();
				mResponseParsers.remove(this);
				mMainHandler.post(new Runnable() {

					@Override
					public void run() {
						listener.onError(e.getMessage());
					}
				});
			}
		}
	}

	/**
	 * Hands cmd_vm_count replies to parseVoicemailCountResponse.
	 */
	private class VoicemailCountResponseParser implements ResponseParser {

		VoicemailCountListener listener;

		public VoicemailCountResponseParser(VoicemailCountListener listener) {
			this.listener = listener;
		}

		@Override
		public void parse(final JsonObject data) {
			Logger.d(TAG, "VoicemailCountParser running...");
			try {
				boolean gotResponse = parseVoicemailCountResponse(data, listener);
				if (gotResponse) {
					mResponseParsers.remove(this);
				}
			} catch (final Exception e) {
				e.printStackTrace();
				mResponseParsers.remove(this);
				mMainHandler.post(new Runnable() {

					@Override
					public void run() {
						listener.onError(e.getMessage());
					}
				});
			}
		}
	}

	/**
	 * Keeps the Context needed to find the app's files directory when the voicemail is written.
	 */
	private class VoicemailFileResponseParser implements ResponseParser {

		VoicemailFileListener listener;
		Context context;

		public VoicemailFileResponseParser(Context context, VoicemailFileListener listener) {
			this.listener = listener;
			this.context = context;
		}

		@Override
		public void parse(final JsonObject data) {
			Logger.d(TAG, "VoicemailFileParser running...");
			try {
				boolean gotResponse = parseVoicemailFileResponse(context, data, listener);
				if (gotResponse) {
					mResponseParsers.remove(this);
				}
			} catch (final Exception e) {
				e.printStackTrace();
				mResponseParsers.remove(this);
				mMainHandler.post(new Runnable() {

					@Override
					public void run() {
						listener.onError(e.getMessage());
					}
				});
			}
		}
	}

	/**
	 * Hands cmd_vm_move_to_folder replies to parseVoicemailArchivedResponse.
	 */
	private class VoicemailArchivedResponseParser implements ResponseParser {

		VoicemailManipulationListener listener;

		public VoicemailArchivedResponseParser(VoicemailManipulationListener listener) {
			this.listener = listener;
		}

		@Override
		public void parse(final JsonObject data) {
			Logger.d(TAG, "VoicemailArchivedParser running...");
			try {
				boolean gotResponse = parseVoicemailArchivedResponse(data, listener);
				if (gotResponse) {
					mResponseParsers.remove(this);
				}
			} catch (final Exception e) {
				e.printStackTrace();
				mResponseParsers.remove(this);
				mMainHandler.post(new Runnable() {

					@Override
					public void run() {
						listener.onError(e.getMessage());
					}
				});
			}
		}
	}

	/**
	 * Hands cmd_vm_delete replies to parseVoicemailDeletedResponse.
	 */
	private class VoicemailDeletedResponseParser implements ResponseParser {

		VoicemailManipulationListener listener;

		public VoicemailDeletedResponseParser(VoicemailManipulationListener listener) {
			this.listener = listener;
		}

		@Override
		public void parse(final JsonObject data) {
			Logger.d(TAG, "VoicemailDeletedResponseParser running...");
			try {
				boolean gotResponse = parseVoicemailDeletedResponse(data, listener);
				if (gotResponse) {
					mResponseParsers.remove(this);
				}
			} catch (final Exception e) {
				e.printStackTrace();
				mResponseParsers.remove(this);
				mMainHandler.post(new Runnable() {

					@Override
					public void run() {
						listener.onError(e.getMessage());
					}
				});
			}
		}
	}

	/**
	 * One parser per placeCallback call; callId is the id that call generated.
	 */
	private class CallbackResponseParser implements ResponseParser {
		String callId;
		CallbackListener listener;

		public CallbackResponseParser(String callId, CallbackListener listener) {
			this.listener = listener;
			this.callId = callId;
		}

		@Override
		public void parse(final JsonObject data) {
			Logger.d(TAG, "CallbackResponseParser running...");
			try {
				boolean gotResponse = parseCallbackResponse(data, callId, listener);
				if (gotResponse) {
					mResponseParsers.remove(this);
				}
			} catch (final Exception e) {
				e.printStackTrace();
				mResponseParsers.remove(this);
				mMainHandler.post(new Runnable() {

					@Override
					public void run() {
						listener.onError(e.getMessage());
					}
				});
			}
		}
	}

	/**
	 * Error delivery follows listenerOnMainThread as in parsePbxWareSysInfoResponse, so the
	 * handlers of the login chain stay on the reader thread.
	 */
	private class PbxWareSysInfoResponseParser implements ResponseParser {

		private PbxWareSysInfoListener listener;
		private boolean listenerOnMainThread;

		public PbxWareSysInfoResponseParser(final PbxWareSysInfoListener listener, boolean listenerOnMainThread) {
			this.listener = listener;
			this.listenerOnMainThread = listenerOnMainThread;
		}

		@Override
		public void parse(final JsonObject data) {
			try {
				boolean gotResponse = parsePbxWareSysInfoResponse(data, listener, listenerOnMainThread);
				if (gotResponse) {
					mResponseParsers.remove(this);
				}
			} catch (final Exception e) {
				e.printStackTrace();
				mResponseParsers.remove(this);
				// When false, onError runs on the reader thread, matching where login's handler
				// expects to be called.
				if (listenerOnMainThread) {
					mMainHandler.post(new ResquestErrorReporter(listener, e.getMessage()));
				} else {
					listener.onError(e.getMessage());
				}
			}
		}
	}

	/**
	 * Handles cmd_sys_features replies with its own parse method and writes the flags to
	 * pbxwareConfig.
	 */
	private class SystemFeaturesResponseParser implements ResponseParser {

		SystemFeaturesListener listener;

		public SystemFeaturesResponseParser(SystemFeaturesListener listener) {
			this.listener = listener;
		}

		@Override
		public void parse(final JsonObject data) {
			try {
				boolean gotResponse = parseSystemFeaturesResponse(data);
				if (gotResponse) {
					mResponseParsers.remove(this);
				}
			} catch (final Exception e) {
				e.printStackTrace();
				mResponseParsers.remove(this);
				mMainHandler.post(new Runnable() {

					@Override
					public void run() {
						listener.onError(e.getMessage());
					}
				});
			}
		}

		/**
		 * Returns false for other actions and true for any cmd_sys_features reply; the feature
		 * list is stored only when the reply succeeded.
		 */
		private boolean parseSystemFeaturesResponse(JsonObject jsonResp) {
			String action = "";
			if (jsonResp.has("action")) {
				action = jsonResp.get("action").getAsString();
			}

			if (action.equals("cmd_sys_features")) {

				boolean ok = false;
				String message = "";
				String event = "";

				if (jsonResp.has("event")) {
					event = jsonResp.get("event").getAsString();
				}

				if (jsonResp.has("success")) {
					int success = jsonResp.get("success").getAsInt();
					if (success == 1) {
						ok = true;
					} else {
						ok = false;
					}
				}

				if (jsonResp.has("message")) {
					message = jsonResp.get("message").getAsString();
				}

				Logger.d(TAG, "parseSystemFeaturesResponse running...");
				Logger.i(TAG, "jsonResp=" + jsonResp);
				Logger.i(TAG, "ok=" + ok);
				Logger.i(TAG, "action=" + action);
				Logger.i(TAG, "event=" + event);
				Logger.i(TAG, "message=" + message);

				if (ok) {
					JsonArray jsonFeatures = jsonResp.get("features").getAsJsonArray();

					// A feature counts only when its exact name appears in features; missing ones
					// are saved as false, clearing a flag set earlier.
					pbxwareConfig.setCanBlockCallerId(jsonFeatures.contains(new JsonPrimitive("AC_BLOCK_CID")));
					pbxwareConfig.setCanForwardCall(jsonFeatures.contains(new JsonPrimitive("AC_CF")));
					pbxwareConfig.setCanFaxReport(jsonFeatures.contains(new JsonPrimitive("FAX_REPORT")));
					// Saved before onDone is posted, so the listener reads the new values.
					pbxwareConfig.save();

					mMainHandler.post(new Runnable() {

						@Override
						public void run() {
							listener.onDone();
						}
					});
				} else {
					final String msg = message;
					mMainHandler.post(new Runnable() {

						@Override
						public void run() {
							listener.onError(msg);
						}
					});

				}
				return true;
			}
			return false;
		}
	}

	/**
	 * Handles cmd_block_callerid replies with its own parse method.
	 */
	private class BlockCallerIdParser implements ResponseParser {

		BlockCallerIdListener listener;

		public BlockCallerIdParser(BlockCallerIdListener listener) {
			this.listener = listener;
		}

		@Override
		public void parse(final JsonObject data) {
			Logger.d(TAG, "BlockCallerIdParser running...");
			try {
				boolean gotResponse = parseBlockCallerIdResponse(data);
				if (gotResponse) {
					mResponseParsers.remove(this);
				}
			} catch (final Exception e) {
				e.printStackTrace();
				mResponseParsers.remove(this);
				mMainHandler.post(new Runnable() {

					@Override
					public void run() {
						listener.onError(e.getMessage());
					}
				});
			}
		}

		/**
		 * Returns false for other actions and true for any cmd_block_callerid reply.
		 */
		private boolean parseBlockCallerIdResponse(JsonObject jsonResp) {
			String action = "";
			if (jsonResp.has("action")) {
				action = jsonResp.get("action").getAsString();
			}

			if (action.equals("cmd_block_callerid")) {

				boolean ok = false;
				String message = "";
				String event = "";

				if (jsonResp.has("event")) {
					event = jsonResp.get("event").getAsString();
				}

				if (jsonResp.has("success")) {
					int success = jsonResp.get("success").getAsInt();
					if (success == 1) {
						ok = true;
					} else {
						ok = false;
					}
				}

				if (jsonResp.has("message")) {
					message = jsonResp.get("message").getAsString();
				}

				Logger.d(TAG, "parseBlockCallerIdResponse running...");
				Logger.i(TAG, "jsonResp=" + jsonResp);
				Logger.i(TAG, "ok=" + ok);
				Logger.i(TAG, "action=" + action);
				Logger.i(TAG, "event=" + event);
				Logger.i(TAG, "message=" + message);

				if (ok) {
					mMainHandler.post(new Runnable() {

						@Override
						public void run() {
							listener.onDone();
						}
					});
				} else {
					final String msg = message;
					mMainHandler.post(new Runnable() {

						@Override
						public void run() {
							listener.onError(msg);
						}
					});

				}
				return true;
			}
			return false;
		}
	}

	/**
	 * Handles cmd_get_block_callerid_status replies; the two flags are kept as fields so the
	 * posted callback can read them.
	 */
	private class BlockCallerIdStatusParser implements ResponseParser {

		BlockCallerIdStatusListener listener;
		/**
		 * Stays false when the reply has no block field.
		 */
		boolean blocked = false;
		boolean blockedForNextCall = false;

		public BlockCallerIdStatusParser(BlockCallerIdStatusListener listener) {
			this.listener = listener;
		}

		@Override
		public void parse(final JsonObject data) {
			Logger.d(TAG, "BlockCallerIdStatusParser running...");
			try {
				boolean gotResponse = parseBlockCallerIdStatusResponse(data);
				if (gotResponse) {
					mResponseParsers.remove(this);
				}
			} catch (final Exception e) {
				e.printStackTrace();
				mResponseParsers.remove(this);
				mMainHandler.post(new Runnable() {

					@Override
					public void run() {
						listener.onError(e.getMessage());
					}
				});
			}
		}

		/**
		 * Returns false for other actions and true for any status reply; the flags reach the
		 * listener only when the reply succeeded.
		 */
		private boolean parseBlockCallerIdStatusResponse(JsonObject jsonResp) {
			String action = "";
			if (jsonResp.has("action")) {
				action = jsonResp.get("action").getAsString();
			}

			if (action.equals("cmd_get_block_callerid_status")) {

				boolean ok = false;
				String message = "";
				String event = "";

				if (jsonResp.has("event")) {
					event = jsonResp.get("event").getAsString();
				}

				if (jsonResp.has("success")) {
					int success = jsonResp.get("success").getAsInt();
					if (success == 1) {
						ok = true;
					} else {
						ok = false;
					}
				}

				if (jsonResp.has("message")) {
					message = jsonResp.get("message").getAsString();
				}

				if (jsonResp.has("block")) {
					int block = jsonResp.get("block").getAsInt();
					// Only 1 counts as blocked; 0, 2 or any other value gives false.
					blocked = block == 1 ? true : false;
				}

				// next 1 means blocking is set for the next call only.
				if (jsonResp.has("next")) {
					int next = jsonResp.get("next").getAsInt();
					blockedForNextCall = next == 1 ? true : false;
				}

				Logger.d(TAG, "parseBlockCallerIdStatusResponse running...");
				Logger.i(TAG, "jsonResp=" + jsonResp);
				Logger.i(TAG, "ok=" + ok);
				Logger.i(TAG, "action=" + action);
				Logger.i(TAG, "event=" + event);
				Logger.i(TAG, "message=" + message);
				Logger.i(TAG, "blocked=" + blocked);
				Logger.i(TAG, "blockedForNextCall=" + blockedForNextCall);

				if (ok) {
					mMainHandler.post(new Runnable() {

						@Override
						public void run() {
							listener.onDone(blocked, blockedForNextCall);
						}
					});
				} else {
					final String msg = message;
					mMainHandler.post(new Runnable() {

						@Override
						public void run() {
							listener.onError(msg);
						}
					});

				}
				return true;
			}
			return false;
		}
	}

	/**
	 * Handles cmd_call_forwarding replies with its own parse method.
	 */
	private class CallForwardingParser implements ResponseParser {

		CallForwardingListener listener;

		public CallForwardingParser(CallForwardingListener listener) {
			this.listener = listener;
		}

		@Override
		public void parse(final JsonObject data) {
			Logger.d(TAG, "BlockCallerIdParser running...");
			try {
				boolean gotResponse = parseCallForwardingResponse(data);
				if (gotResponse) {
					mResponseParsers.remove(this);
				}
			} catch (final Exception e) {
				e.printStackTrace();
				mResponseParsers.remove(this);
				mMainHandler.post(new Runnable() {

					@Override
					public void run() {
						listener.onError(e.getMessage());
					}
				});
			}
		}

		/**
		 * Returns false for other actions and true for any cmd_call_forwarding reply.
		 */
		private boolean parseCallForwardingResponse(JsonObject jsonResp) {
			String action = "";
			if (jsonResp.has("action")) {
				action = jsonResp.get("action").getAsString();
			}

			if (action.equals("cmd_call_forwarding")) {

				boolean ok = false;
				String message = "";
				String event = "";

				if (jsonResp.has("event")) {
					event = jsonResp.get("event").getAsString();
				}

				if (jsonResp.has("success")) {
					int success = jsonResp.get("success").getAsInt();
					if (success == 1) {
						ok = true;
					} else {
						ok = false;
					}
				}

				if (jsonResp.has("message")) {
					message = jsonResp.get("message").getAsString();
				}

				Logger.d(TAG, "parseCallForwardingResponse running...");
				Logger.i(TAG, "jsonResp=" + jsonResp);
				Logger.i(TAG, "ok=" + ok);
				Logger.i(TAG, "action=" + action);
				Logger.i(TAG, "event=" + event);
				Logger.i(TAG, "message=" + message);

				if (ok) {
					mMainHandler.post(new Runnable() {

						@Override
						public void run() {
							listener.onDone();
						}
					});
				} else {
					final String msg = message;
					mMainHandler.post(new Runnable() {

						@Override
						public void run() {
							listener.onError(msg);
						}
					});

				}
				return true;
			}
			return false;
		}
	}

	/**
	 * Handles cmd_get_call_forwarding_status replies; enabled and numbers are fields read by the
	 * posted callback.
	 */
	private class CallForwardingStatusParser implements ResponseParser {

		CallForwardingStatusListener listener;
		boolean enabled = false;
		/**
		 * Stays an empty list when the reply has no numbers field.
		 */
		List<String> numbers = new ArrayList<String>();

		public CallForwardingStatusParser(CallForwardingStatusListener listener) {
			this.listener = listener;
		}

		@Override
		public void parse(final JsonObject data) {
			try {
				boolean gotResponse = parseCallForwardingStatusResponse(data);
				if (gotResponse) {
					mResponseParsers.remove(this);
				}
			} catch (final Exception e) {
				e.printStackTrace();
				mResponseParsers.remove(this);
				mMainHandler.post(new Runnable() {

					@Override
					public void run() {
						listener.onError(e.getMessage());
					}
				});
			}
		}

		/**
		 * Returns false for other actions and true for any status reply; enabled is true only for
		 * value 1.
		 */
		private boolean parseCallForwardingStatusResponse(JsonObject jsonResp) {
			String action = "";
			if (jsonResp.has("action")) {
				action = jsonResp.get("action").getAsString();
			}

			if (action.equals("cmd_get_call_forwarding_status")) {

				boolean ok = false;
				String message = "";
				String event = "";

				if (jsonResp.has("event")) {
					event = jsonResp.get("event").getAsString();
				}

				if (jsonResp.has("success")) {
					int success = jsonResp.get("success").getAsInt();
					if (success == 1) {
						ok = true;
					} else {
						ok = false;
					}
				}

				if (jsonResp.has("message")) {
					message = jsonResp.get("message").getAsString();
				}

				if (jsonResp.has("enabled")) {
					int enabledint = jsonResp.get("enabled").getAsInt();
					enabled = enabledint == 1 ? true : false;
				}

				if (jsonResp.has("numbers")) {
					Type listType = new TypeToken<List<String>>() {
					}.getType();
					JsonArray jsonNumbers = jsonResp.get("numbers").getAsJsonArray();
					// Gson builds the string list through the TypeToken and replaces the empty
					// default.
					numbers = mGson.fromJson(jsonNumbers, listType);
				}

				Logger.d(TAG, "parseCallForwardingStatusResponse running...");
				Logger.i(TAG, "jsonResp=" + jsonResp);
				Logger.i(TAG, "ok=" + ok);
				Logger.i(TAG, "action=" + action);
				Logger.i(TAG, "event=" + event);
				Logger.i(TAG, "message=" + message);
				Logger.i(TAG, "enabled=" + enabled);
				Logger.i(TAG, "numbers=" + numbers);

				if (ok) {
					mMainHandler.post(new Runnable() {

						@Override
						public void run() {
							listener.onDone(enabled, numbers);
						}
					});
				} else {
					final String msg = message;
					mMainHandler.post(new Runnable() {

						@Override
						public void run() {
							listener.onError(msg);
						}
					});

				}
				return true;
			}
			return false;
		}
	}

	/**
	 * Handles cmd_get_enhanced_services replies; services is read by the posted callback.
	 */
	private class EnhancedServicesResponseParser implements ResponseParser {

		/**
		 * Stays an empty set when the reply has no enabled field.
		 */
		Set<String> services = new HashSet<String>();
		EnhancedServicesResponseListener listener;

		public EnhancedServicesResponseParser(EnhancedServicesResponseListener listener) {
			this.listener = listener;
		}

		@Override
		public void parse(final JsonObject data) {
			try {
				boolean gotResponse = parseEnhancedServicesResponse(data);
				if (gotResponse) {
					mResponseParsers.remove(this);
				}
			} catch (final Exception e) {
				e.printStackTrace();
				mResponseParsers.remove(this);
				mMainHandler.post(new Runnable() {

					@Override
					public void run() {
						listener.onError(e.getMessage());
					}
				});
			}
		}

		/**
		 * Returns false for other actions and true for any cmd_get_enhanced_services reply.
		 */
		private boolean parseEnhancedServicesResponse(JsonObject jsonResp) {
			String action = "";
			if (jsonResp.has("action")) {
				action = jsonResp.get("action").getAsString();
			}

			if (action.equals("cmd_get_enhanced_services")) {

				boolean ok = false;
				String message = "";
				String event = "";

				if (jsonResp.has("event")) {
					event = jsonResp.get("event").getAsString();
				}

				if (jsonResp.has("success")) {
					int success = jsonResp.get("success").getAsInt();
					if (success == 1) {
						ok = true;
					} else {
						ok = false;
					}
				}

				if (jsonResp.has("message")) {
					message = jsonResp.get("message").getAsString();
				}

				if (jsonResp.has("enabled")) {
					// Asking Gson for a HashSet collapses duplicate service names into one entry.
					Type listType = new TypeToken<HashSet<String>>() {
					}.getType();
					JsonArray jsonServices = jsonResp.get("enabled").getAsJsonArray();
					services = mGson.fromJson(jsonServices, listType);
				}

				Logger.d(TAG, "parseEnhancedServicesResponse running...");
				Logger.i(TAG, "ok=" + ok);
				Logger.i(TAG, "action=" + action);
				Logger.i(TAG, "event=" + event);
				Logger.i(TAG, "message=" + message);
				Logger.i(TAG, "numbers=" + services);

				if (ok) {
					mMainHandler.post(new Runnable() {

						@Override
						public void run() {
							listener.onDone(services);
						}
					});
				} else {
					final String msg = message;
					mMainHandler.post(new Runnable() {

						@Override
						public void run() {
							listener.onError(msg);
						}
					});
				}
				return true;
			}
			return false;
		}
	}

	/**
	 * Hands cmd_start_stop_events replies to parseStartStopPwEventsResponse.
	 */
	private class StartStopPwEventsResponseParser implements ResponseParser {

		StartStopPwEventsListener listener;

		public StartStopPwEventsResponseParser(StartStopPwEventsListener listener) {
			this.listener = listener;
		}

		@Override
		public void parse(final JsonObject data) {
			Logger.d(TAG, "NoPwEventsResponseParser running...");
			try {
				boolean gotResponse = parseStartStopPwEventsResponse(data, listener);
				if (gotResponse) {
					mResponseParsers.remove(this);
				}
			} catch (final Exception e) {
				e.printStackTrace();
				mResponseParsers.remove(this);
				mMainHandler.post(new Runnable() {

					@Override
					public void run() {
						listener.onError(e.getMessage());
					}
				});
			}
		}
	}

	/**
	 * Hands extensions replies to parseExtensionsResponse.
	 */
	private class ExtensionsResponseParser implements ResponseParser {

		ExtensionsListener listener;

		public ExtensionsResponseParser(ExtensionsListener listener) {
			this.listener = listener;
		}

		@Override
		public void parse(final JsonObject data) {
			Logger.d(TAG, "ExtensionsResponseParser running...");
			try {
				boolean gotResponse = parseExtensionsResponse(data, listener);
				if (gotResponse) {
					mResponseParsers.remove(this);
				}
			} catch (final Exception e) {
				e.printStackTrace();
				mResponseParsers.remove(this);
				mMainHandler.post(new Runnable() {

					@Override
					public void run() {
						listener.onError(e.getMessage());
					}
				});
			}
		}
	}

	/**
	 * Hands cmd_hints replies to parseHintsResponse.
	 */
	private class HintsResponseParser implements ResponseParser {

		HintsListener listener;

		public HintsResponseParser(HintsListener listener) {
			this.listener = listener;
		}

		@Override
		public void parse(final JsonObject data) {
			Logger.d(TAG, "HintsResponseParser running...");
			try {
				boolean gotResponse = parseHintsResponse(data, listener);
				if (gotResponse) {
					mResponseParsers.remove(this);
				}
			} catch (final Exception e) {
				e.printStackTrace();
				mResponseParsers.remove(this);
				mMainHandler.post(new Runnable() {

					@Override
					public void run() {
						listener.onError(e.getMessage());
					}
				});
			}
		}
	}

	/**
	 * Handles the full auth2 reply. Parse failures are turned into CONNECTION_FAILED login
	 * responses, so the listener receives them through onLoginResponse like other login outcomes.
	 */
	private class LoginResponseParser implements ResponseParser {

		LoginListener listener;

		public LoginResponseParser(LoginListener listener) {
			this.listener = listener;
		}

		@Override
		public void parse(final JsonObject data) {
			Logger.d(TAG, "LoginResponseParser running...");
			try {
				boolean gotResponse = parseLoginResponse(data, listener);
				if (gotResponse) {
					mResponseParsers.remove(this);
				}
			} catch (final JsonSyntaxException | IOException e) {
				// Only JsonSyntaxException and IOException are caught; a missing field on the
				// success path raises a runtime exception that leaves parse uncaught.
				e.printStackTrace();
				mResponseParsers.remove(this);
				mMainHandler.post(new Runnable() {

					@Override
					public void run() {
						LoginResponse lr = new LoginResponse(PwApi.Errors.CONNECTION_FAILED, e.getMessage());
						lr.message = e.getMessage();
						listener.onLoginResponse(lr);
					}
				});
			}
		}
	}

	/**
	 * Handles the configuration reply; exceptions go to the login listener's onError and not to
	 * onLoginResponse.
	 */
	private class ConfigurationResponseParser implements ResponseParser {
		private LoginListener mLoginListener;

		public ConfigurationResponseParser(LoginListener listener) {
			this.mLoginListener = listener;
		}

		@Override
		public void parse(JsonObject data) {
			Logger.d(TAG, "ConfigurationResponseParser running...");
			try {
				// parseConfigurationResponse posts the login result itself; this method only
				// manages removal and errors.
				boolean gotResponse = parseConfigurationResponse(data, mLoginListener);
				if (gotResponse) {
					mResponseParsers.remove(this);
				}
			} catch (Exception e) {
				e.printStackTrace();
				mResponseParsers.remove(this);
				mMainHandler.post(new ResquestErrorReporter(mLoginListener, e.getMessage()));
			}

		}

	}

	/**
	 * Handles the editions-only auth2 reply and, when it succeeds, starts the full login.
	 */
	private class EditionsResponseParser implements ResponseParser {

		LoginListener listener;

		public EditionsResponseParser(LoginListener listener) {
			this.listener = listener;
		}

		@Override
		public void parse(final JsonObject data) {
			Logger.d(TAG, "EditionsParser running...");
			try {
				ResponseStatus rs = parseEditions(data, listener);
				Logger.i(TAG, "rs=" + rs);
				// WAITING keeps the parser registered for later lines; RESPONSE_RECEIVED and
				// ACTION_SUCCEEDED both remove it.
				if (rs.status == ResponseStatus.RESPONSE_RECEIVED || rs.status == ResponseStatus.ACTION_SUCCEEDED) {
					mResponseParsers.remove(this);
				}
				// edition known, continue with the real login
				if (rs.status == ResponseStatus.ACTION_SUCCEEDED) {
					// Written from the reader thread, after this parser has removed itself, so the
					// full auth2 reply is handled by the new LoginResponseParser and not by this
					// one.
					doLogin(listener, false);
				}
			} catch (final JsonSyntaxException | IOException e) {
				e.printStackTrace();
				mResponseParsers.remove(this);
				mMainHandler.post(new Runnable() {

					@Override
					public void run() {
						LoginResponse lr = new LoginResponse(PwApi.Errors.CONNECTION_FAILED, e.getMessage());
						lr.message = e.getMessage();
						listener.onLoginResponse(lr);
					}
				});
			}
		}
	}

	/**
	 * Carries one event to mPwEventsListener; the reader posts it to the main looper.
	 */
	private class PwEventRunnable implements Runnable {
		PwEvents.PwEvent pwEvent;

		public PwEventRunnable(PwEvents.PwEvent pwEvent) {
			this.pwEvent = pwEvent;
		}

		@Override
		public void run() {
			// Reads the listener field when it runs, so a listener replaced in between receives
			// the event.
			mPwEventsListener.onPwEvent(pwEvent);
		}
	}

	/**
	 * Blocking read loop started by login on the pool; it lives until the socket ends, fails or is
	 * cancelled.
	 */
	private class SocketResponseProcessor implements Runnable {

		/**
		 * volatile so a cancel set by destroy's thread or by a parser is seen by the read loop.
		 */
		private volatile boolean cancel = false;

		@Override
		public void run() {
			Logger.d(TAG, "SocketResponseProcessor running...");
			try {
				// Returns normally at end of stream or after cancel, in which case no disconnect
				// is reported.
				startListening();
			} catch (Exception e) {
				e.printStackTrace();

				// a reader cancelled before its socket was closed reports no disconnect
				if (!(e instanceof JsonSyntaxException) && !cancel) {
					// A JsonSyntaxException escaping a parser is excluded as well: the reader
					// still ends, but the flags stay set and no PwDisconnected is posted.
					mSocketConnected = false;
					mUserLoggedIn = false;
					if (mPwEventsListener != null) {
						// Only sent when an event listener is set; the connection flags are
						// cleared either way.
						mMainHandler.post(new PwEventRunnable(new PwEvents.PwDisconnected(e.getMessage())));
					}
				}
			}

			Logger.w(TAG, "returned");
		}

		/**
		 * Only sets the flag; a readLine already blocked returns when the socket is closed.
		 */
		public void cancel() {
			Logger.d("SocketResponseProcessor", "cancel");
			this.cancel = true;
		}

		/**
		 * Reads one JSON object per line until end of stream or cancel. Lines that are not JSON
		 * objects are logged and skipped, a line consumed by processResponse goes no further, and
		 * every other line is offered to the registered parsers.
		 */
		private void startListening() throws Exception {
			JsonObject jsonResponse;

			// Bound to the socket current at start; a later connectSocket creates a new socket and
			// login starts a new processor for it.
			BufferedReader br = new BufferedReader(new InputStreamReader(mSocket.getInputStream()));

			String line;
			// cancel is checked only between lines, so a cancel takes effect after the current
			// line has been handled.
			while (!cancel) {
				line = br.readLine();
				// End of stream ends the loop without an exception, so run reports no disconnect
				// in this case.
				if (line == null) {
					break;
				}

				try {
					// Gson returns null for a blank line and getAsJsonObject throws for arrays or
					// primitives; the catch below skips both.
					jsonResponse = mGson.fromJson(line, JsonElement.class).getAsJsonObject();
				} catch (Exception e) {
					// skip lines that aren't valid JSON objects
					e.printStackTrace();
					continue;
				}

				// Lines consumed here never reach the parsers, so no parser waits on event lines
				// that processResponse handles.
				boolean responseHandled = processResponse(jsonResponse);
				if (responseHandled) {
					continue;
				}

				// Iterate through processors
				for (final ResponseParser rp : mResponseParsers) {
					// Every registered parser sees the line and decides from its action, or event,
					// whether it is meant for it; two parsers waiting on the same action both
					// react to one reply.
					rp.parse(jsonResponse);
				}
			}
		}

		/**
		 * Returns true when the line was consumed as an event or a failed call reply; false passes
		 * it on to the parsers. An event for which no branch builds a PwEvent, such as hangup,
		 * also returns false.
		 */
		private boolean processResponse(JsonObject jsonResp) throws Exception {
			// auth responses carry the SIP secret, keep them out of the log
			Logger.d(TAG, "processResponse: " + (jsonResp.has("secret") ? "[auth2 response]" : jsonResp));
			// failed call responses are reported as events
			if (jsonResp.has("action")) {
				String action = jsonResp.get("action").getAsString();

				// Only call replies are checked here; every other action passes on to the event
				// checks and then to the parsers.
				if (action.equals("call")) {
					int success = jsonResp.get("success").getAsInt();
					String message = jsonResp.get("message").getAsString();

					// Successful call replies fall through to the parsers, where
					// CallbackResponseParser posts onCallPlaced.
					if (success != 1) {
						PwEvents.PwEvent pwEvent = new PwEvents.CallbackFailed(message);
						// Called directly on the reader thread, not posted to the main looper.
						mPwEventsListener.onPwEvent(pwEvent);
						// replies come in order: the oldest callback request is the one answered
						for (ResponseParser rp : mResponseParsers) {
							if (rp instanceof CallbackResponseParser) {
								// Only the first CallbackResponseParser in the list is dropped;
								// later callback requests keep waiting for their own replies.
								mResponseParsers.remove(rp);
								break;
							}
						}
						return true;
					}
				}
			}

			// Event lines may also carry an action; the action check above has already run for
			// them.
			if (jsonResp.has("event")) {
				String event = jsonResp.get("event").getAsString();

				Logger.d(TAG, "event=" + event);

				// For an event named E the string in the field E becomes specificEvent; it stays
				// empty when there is no such field.
				String specificEvent = "";
				if (jsonResp.has(event)) {
					specificEvent = jsonResp.get(event).getAsString();
				}

				Logger.d(TAG, "specificEvent=" + specificEvent);

				PwEvents.PwEvent pwEvent = null;

				// ------------------------------------------
				// handling failed callback events
				// ------------------------------------------
				if (event.equals("event_glocom_originate_hangup")) {
					// The reason is wrapped in CallbackResponse so the listener can call getReason
					// for localized text.
					String reason = jsonResp.get("reason").getAsString();
					// Delivered on the reader thread and consumed at once, so the event does not
					// reach CallbackResponseParser.
					mPwEventsListener.onPwEvent(new PwEvents.CallbackFailed(new CallbackResponse(reason)));
					return true;
				}

				// ------------------------------------------
				// handling reload event
				// ------------------------------------------

				if (event.equals("reload")) {
					// The remaining checks are separate ifs; when more than one matches, the later
					// branch's pwEvent replaces the earlier one.
					pwEvent = new PwEvents.Reload();
				}

				// ------------------------------------------
				// handling block caller id events
				// ------------------------------------------

				if (event.equals("event_block_callerid")) {
					// extension and status are required fields of this event.
					String extension = jsonResp.get("extension").getAsString();
					String status = jsonResp.get("status").getAsString();
					Logger.i(TAG, "event: " + event);
					Logger.i(TAG, "extension: " + extension);
					Logger.i(TAG, "status: " + status);

					pwEvent = new PwEvents.BlockCallerIdEvent(extension, status);
				}

				// ------------------------------------------
				// handling call forwarding events
				// ------------------------------------------

				if (event.equals("event_call_forwarding")) {
					String extension = jsonResp.get("extension").getAsString();
					String status = jsonResp.get("status").getAsString();
					Logger.i(TAG, "event: " + event);
					Logger.i(TAG, "extension: " + extension);
					Logger.i(TAG, "status: " + status);
					pwEvent = new PwEvents.CallForwardingEvent(extension, status);
				}

				// ------------------------------------------
				// handling specificEvent logic
				// ------------------------------------------

				if (specificEvent.equals("ue_logout_glocom_dev_req")) {
					// data, from and to are required fields of the logout request.
					String data = jsonResp.get("data").getAsString();
					String from = jsonResp.get("from").getAsString();
					String to = jsonResp.get("to").getAsString();
					Logger.i(TAG, "specificEvent: " + specificEvent);
					Logger.i(TAG, "data: " + data);
					Logger.i(TAG, "from: " + from);
					Logger.i(TAG, "to: " + to);

					// Only logout requests whose data equals the client_type that doLogin sends
					// produce an event; requests for other client types are ignored.
					if (data.equals("glocom_android")) {
						pwEvent = new PwEvents.LogoutRequest(from, to);
					}
				}

				// ------------------------------------------
				// handling voicemail events
				// ------------------------------------------

				if (event.equals("event_voicemail_message_waiting")) {
					// mailbox, new_messages and old_messages are required; the counts are passed
					// on as integers.
					String mailbox = jsonResp.get("mailbox").getAsString();
					int newVoicemail = jsonResp.get("new_messages").getAsInt();
					int oldVoicemail = jsonResp.get("old_messages").getAsInt();

					pwEvent = new PwEvents.VoicemailWaiting(mailbox, newVoicemail, oldVoicemail);
				}

				// ------------------------------------------
				// handling extension hints (status) events
				// ------------------------------------------

				if (event.equals("extension_hint")) {
					String extension = jsonResp.get("extension").getAsString();
					int hint = jsonResp.get("hint").getAsInt();
					ContentValues cv = new ContentValues();
					cv.put("hint", hint);
					// The stored hint is updated before the event is posted, so a listener reading
					// the database sees the new value.
					Extension.update(App.db.getWritableDatabase(), extension, cv);
					pwEvent = new PwEvents.ExtensionHint(extension, hint);
				}

				// ------------------------------------------
				// handling hangup event
				// ------------------------------------------

				if (event.equals("hangup")) {
					jsonResp.get("channel").getAsString();
					jsonResp.get("uid").getAsString();
				}

				// ------------------------------------------
				// handling event_avatar_changed event
				// ------------------------------------------

				if (event.equals("event_avatar_changed")) {
					String from = jsonResp.get("from").getAsString();
					String fileName = jsonResp.get("file_name").getAsString();

					// change Avatar in DB
					ContentValues cv = new ContentValues();
					cv.put("avatar", fileName);
					// The stored row is keyed by the sending extension, the same key the event
					// carries.
					Extension.update(App.db.getWritableDatabase(), from, cv);

					pwEvent = new PwEvents.AvatarChange(from, fileName);
				}

				// ------------------------------------------
				// handling event_mobile_phones_changed event
				// ------------------------------------------

				if (event.equals("event_mobile_phones_changed")) {
					String from = jsonResp.get("from").getAsString();
					StringBuilder sb = new StringBuilder();
					JsonArray jsonPhones = jsonResp.get("phones").getAsJsonArray();
					// Holds the first number found; it is computed alongside the packed list.
					String defaultPhone = "";
					// packed as "number:label;number:label"
					for (int i = 0; i < jsonPhones.size(); i++) {

						JsonObject jsonPhone = jsonPhones.get(i).getAsJsonObject();
						Set<Map.Entry<String, JsonElement>> members = jsonPhone.entrySet();
						for (Map.Entry<String, JsonElement> member : members) {
							String phoneNumber = member.getKey();
							String numberLabel = member.getValue().getAsString();
							sb.append(phoneNumber);
							sb.append(":");
							sb.append(numberLabel);
							// The separator goes after an element unless it is the last one, e.g.
							// [{"1":"a"},{"2":"b"}] packs to 1:a;2:b.
							if (i != jsonPhones.size() - 1) {
								sb.append(";");
							}
							if (defaultPhone.isEmpty()) {
								defaultPhone = phoneNumber;
							}
						}
					}
					Logger.i(TAG, "packedPhoneNumbers=" + sb);

					// Only other extensions' rows are updated here; the event is still posted for
					// the user's own extension.
					if (!from.equals(Profile.getInstance(mApp).getExtension())) {
						// change phones in DB for from extension
						ContentValues cv = new ContentValues();
						cv.put("mobile_phones", sb.toString());
						Extension.update(App.db.getWritableDatabase(), from, cv);
					}

					pwEvent = new PwEvents.PhoneNumbersChanged(from);
				}

				if (pwEvent != null) {
					// Posted to the main looper; returning true keeps the line away from the
					// parsers.
					mMainHandler.post(new PwEventRunnable(pwEvent));
					return true;
				}
			}
			// Lines without an event field, and events that built nothing, continue to the
			// parsers.
			return false;
		}
	}

	/**
	 * Base of every request listener, so ResquestErrorReporter can report a failure to any of
	 * them.
	 */
	public static interface RequestErrorListener {
		public void onError(String message);
	}

	/**
	 * Called once on the main looper after destroy has closed the socket or failed trying.
	 */
	public static interface DestroyListener {
		public void onDone();
	}

	/**
	 * onDone and onDnsResolutionFailed are posted to the main looper by doResolveDns.
	 */
	public static interface ResolveDnsListener extends RequestErrorListener {
		public void onDone(String serverAddress, int serverPort);

		/**
		 * Called when the query text cannot be parsed or no SRV record is found.
		 */
		public void onDnsResolutionFailed();
	}

	/**
	 * Receives only the messages from the new folder; the old ones are stored but not passed here.
	 */
	public static interface VoicemailListListener extends RequestErrorListener {
		public void onGotVoicemailList(List<Voicemail> voicemails);
	}

	/**
	 * Receives the new and old counts exactly as the server sent them.
	 */
	public static interface VoicemailCountListener extends RequestErrorListener {
		public void onGotVoicemailCount(int newVm, int oldVm);
	}

	/**
	 * Both of its callbacks run on a pool thread, not the main looper.
	 */
	public static interface VoicemailFileListener extends RequestErrorListener {
		public void onGotVoicemailFile(String fileName, boolean newVoicemail);
	}

	/**
	 * Receives events from processResponse, on the reader thread or the main looper depending on
	 * the event.
	 */
	public static interface PwEventsListener {
		public void onPwEvent(PwEvents.PwEvent pwEvent);
	}

	/**
	 * onDone means the connection has been closed and a new login is needed.
	 */
	public static interface ChangePasswordListener extends RequestErrorListener {
		public void onDone();
	}

	/**
	 * Shared by archive and delete; onDone carries no data.
	 */
	public static interface VoicemailManipulationListener extends RequestErrorListener {
		public void onDone();
	}

	/**
	 * Receives department names only; the extensions are in the database by then.
	 */
	public static interface ExtensionsListener extends RequestErrorListener {
		public void onExtensionsLoaded(Set<String> departments);
	}

	public static interface HintsListener extends RequestErrorListener {
		public void onDone();
	}

	/**
	 * onCallPlaced comes on the main looper; onCallFailed may also come on the reader thread for a
	 * matching originate-hangup event.
	 */
	public static interface CallbackListener extends RequestErrorListener {
		public void onCallPlaced();

		/**
		 * For an unsuccessful call reply the response holds UNKNOWN_ERROR.
		 */
		public void onCallFailed(CallbackResponse response);
	}

	public static interface ChangeAvatarListener extends RequestErrorListener {
		public void onDone();
	}

	public static interface SetMobilePhonesListener extends RequestErrorListener {
		public void onDone();
	}

	/**
	 * Receives the numbers in the order the server listed them.
	 */
	public static interface GetMobilePhonesListener extends RequestErrorListener {
		public void onGotMobilePhones(List<CountryAndPhoneFragment.PhoneNumber> phoneNumbers);
	}

	public static interface StartStopPwEventsListener extends RequestErrorListener {
		public void onDone();
	}

	public static interface SystemFeaturesListener extends RequestErrorListener {
		public void onDone();
	}

	public static interface BlockCallerIdListener extends RequestErrorListener {
		public void onDone();
	}

	/**
	 * blockedForNextCall is true when the block applies to the next call only.
	 */
	public static interface BlockCallerIdStatusListener extends RequestErrorListener {
		public void onDone(boolean blocked, boolean blockedForNextCall);
	}

	public static interface CallForwardingListener extends RequestErrorListener {
		public void onDone();
	}

	/**
	 * numbers is empty when the server sent none.
	 */
	public static interface CallForwardingStatusListener extends RequestErrorListener {
		public void onDone(boolean enabled, List<String> numbers);
	}

	public static interface EnhancedServicesResponseListener extends RequestErrorListener {
		public void onDone(Set<String> services);
	}

	/**
	 * Called on the reader thread during login and on the main looper through getPbxWareSysInfo.
	 */
	public static interface PbxWareSysInfoListener extends RequestErrorListener {
		public void onDone(PbxWareSysInfo pbxWareSysInfo);
	}

	/**
	 * Login outcomes arrive through onLoginResponse; onError is used when the configuration step
	 * fails or a forced retry cannot be written.
	 */
	public static interface LoginListener extends RequestErrorListener {
		public void onLoginResponse(LoginResponse loginResponse);
	}

	/**
	 * Posted to the main looper to pass an exception message to a listener's onError; the message
	 * may be null.
	 */
	private class ResquestErrorReporter implements Runnable {

		RequestErrorListener listener;
		String message;

		public ResquestErrorReporter(RequestErrorListener listener, String message) {
			this.listener = listener;
			this.message = message;
		}

		@Override
		public void run() {
			listener.onError(message);
		}
	}

	/**
	 * Result of parseEditions: WAITING keeps the editions parser registered, RESPONSE_RECEIVED
	 * removes it after an error, and ACTION_SUCCEEDED removes it and continues with the full
	 * login.
	 */
	private class ResponseStatus {
		public int status;

		/**
		 * Codes are compared by value with the status field.
		 */
		public static final int FAILURE = 0;
		public static final int RESPONSE_RECEIVED = 1;
		public static final int ACTION_SUCCEEDED = 2;
		public static final int WAITING = 3;

		public ResponseStatus(int status) {
			this.status = status;
		}

		@Override
		public String toString() {
			return "ResponseStatus [status=" + status + "]";
		}
	}
}
