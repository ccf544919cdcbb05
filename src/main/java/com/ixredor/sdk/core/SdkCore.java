package com.ixredor.sdk.core;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.ixredor.sdk.model.types.LogEvent;
import com.ixredor.sdk.model.types.ProgressEvent;
import com.ixredor.sdk.model.types.SessionEndEvent;
import com.ixredor.sdk.model.types.SessionStartReason;
import com.ixredor.sdk.model.tracking.Event;
import com.a.b.b.b.event.purchase.PaymentEvent;
import com.a.b.b.b.event.timing.RecordTracker;
import com.a.b.b.b.event.info.GameSessionEvent;
import com.a.b.b.b.event.info.SocialConnectEvent;
import com.a.b.b.b.event.info.SocialPostEvent;
import com.a.b.b.b.event.info.TutorialEvent;
import com.ixredor.sdk.network.ConfigCallback;
import com.ixredor.sdk.utils.DeviceUtils;
import com.ixredor.sdk.utils.StorageUtils;
import com.ixredor.sdk.utils.log.DebugLog;

/**
 * Package-private fields are read and written by ConfigListener and FlushTask.
 */
public class SdkCore {
	public static final String TAG = SdkCore.class.getSimpleName();
	private static SdkCore instance;
	PlayerProfile playerProfile;
	ServerConfig config = new ServerConfig();
	EventBatch currentBatch;
	Context context;
	private String appKey;
	private String secretKey;
	private long sessionStart;
	private SessionStartReason sessionState;
	private RecordTracker dbStore;
	Handler handler;
	Runnable flushTask = new FlushTask(this);

	// Config loading callback
	private final ConfigCallback configListener = new ConfigListener(this);

	/**
	 * Singleton
	 * 
	 */
	private SdkCore() {
	}

	/**
	 * Singleton
	 * 
	 */
	public static SdkCore getInstance() {
		if (instance == null)
			instance = new SdkCore();

		return instance;
	}

	void addEventInternal(int level, Event event) {
		// Before initialize sets a batch, events are dropped.
		if (currentBatch != null) {
			currentBatch.addEvent(level, event);
			flushIfFull();
		}
	}

	/**
	 * Sets the player's level and records the level-up in the current batch
	 * 
	 * @param level
	 *            - value for level player
	 */
	public void levelUp(int level) {
		if (playerProfile != null && currentBatch != null) {
			playerProfile.setLevel(level);
			// A timestamped level entry counts as one event, so a level-up alone can trigger a
			// rotation.
			currentBatch.addLevel(level, true);
			flushIfFull();
		}
	}

	private void flushIfFull() {
		// Falls back to 10, the same as the ServerConfig default for countForRequest.
		int max = 10; // by default
		if (config != null)
			max = config.getCountForRequest();

		if (currentBatch.getEventCount() >= max) {
			rotateBatch();
		}
	}

	/**
	 * Replaces the current batch with a new one.
	 * The old batch is sent to the worker if a config is present.
	 * 
	 */
	final void rotateBatch() {
		EventBatch oldBatch = currentBatch;
		// The new batch is in place before the old one is sent, so later events go to it. Without
		// a config, the old batch is dropped.
		currentBatch = new EventBatch(playerProfile.getLevel());

		if (config != null)
			EventSender.sendBatch(context, config.getWorker(), oldBatch);
	}

	/**
	 * Initialize the library.
	 * 
	 * @param context
	 *            - the Context for initializing library.
	 * @param appKey
	 *            - Your application key.
	 * @param secretKey
	 *            - Secret key.
	 */
	public void initialize(Context context, String appKey, String secretKey) {
		if (context == null)
			throw new IllegalArgumentException("Context is null");

		if (appKey == null || appKey.equals(""))
			throw new IllegalArgumentException(
					"Application key is null or empty");

		if (secretKey == null || secretKey.equals(""))
			throw new IllegalArgumentException("Secret key is null or empty");

		// Below API 10 nothing is loaded. The profile and batch stay null, and the null checks
		// turn the logging methods into no-ops.
		if (Build.VERSION.SDK_INT < 10) {
			Log.i("MetricsSdk", "Android API version < 10. SDK take off.");
		} else {
			this.appKey = appKey;
			this.secretKey = secretKey;

			this.context = context;
			playerProfile = (PlayerProfile) StorageUtils.load(context,
					PlayerProfile.class, PlayerProfile.TAG);
			currentBatch = (EventBatch) StorageUtils.load(context,
					EventBatch.class, EventBatch.TAG);
			dbStore = (RecordTracker) StorageUtils.load(context,
					RecordTracker.class, RecordTracker.TAG);

			handler = new Handler();

			// Ensures the loaded batch has a key for the stored level, so addEvent at that level
			// finds it.
			currentBatch.addLevel(playerProfile.getLevel(), false);
			
			// The config arrives asynchronously. Until then, config holds defaults with an empty
			// worker, so sends are queued in the profile.
			EventSender.requestWorkerUrl(configListener);

			// catching exceptions
			Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
		}
	}

	/**
	 * This method is used for recording when the current session has ended
	 * 
	 * @param sessionEnd - end session reason
	 */
	public void onSessionEnd(SessionEndEvent sessionEnd) {
		// Only ends a session opened by setSessionState. If the clock has not moved forward, the
		// event is skipped, but state is still saved and reset.
		if (sessionStart != 0L) {
			long sessionEndTime = DeviceUtils.currentTimeMillis();
			if (sessionEndTime > sessionStart) {
				GameSessionEvent gameSession = new GameSessionEvent(
						sessionStart, sessionState, sessionEnd);
				addEventInternal(playerProfile.getLevel(), gameSession);
			}
			saveState();
			sessionState = null;
			sessionStart = 0L;
		}
	}

	/**
	 * This method is used to track the moment of connected to the social network
	 * 
	 * @param logEvent - social network event
	 */
	public void logEvent(LogEvent logEvent) {
		SocialConnectEvent event = new SocialConnectEvent(logEvent);
		if (playerProfile != null)
			addEventInternal(playerProfile.getLevel(), event);
	}

	/**
	 * This method is used for logging events in social networks
	 * 
	 * @param logEvent - social network event
	 * @param name - Name of param
	 */
	public void logEventWithParam(LogEvent logEvent, String name) {
		SocialPostEvent event = new SocialPostEvent(logEvent, name);
		if (playerProfile != null)
			addEventInternal(playerProfile.getLevel(), event);
	}

	/**
	 * This method is necessary for recording progress of player in the tutorial
	 * 
	 * @param progress - how much progress passed
	 */
	public void logProgress(ProgressEvent progress) {
		TutorialEvent event = new TutorialEvent(progress);
		if (playerProfile != null)
			addEventInternal(playerProfile.getLevel(), event);
	}

	/**
	 * Set session state. 
	 * 
	 * @param startReason - reason for sesion start
	 */
	public void setSessionState(SessionStartReason startReason) {
		// A start is recorded when no session is open, or when a New session is followed by
		// Resumed, which resets the start time.
		if (sessionStart == 0L
				|| (sessionState == SessionStartReason.New && startReason == SessionStartReason.Resumed)) {
			sessionStart = DeviceUtils.currentTimeMillis();
			sessionState = startReason;
		}
	}

	public void addEventBatch(EventBatch batch) {
		if (playerProfile != null)
			playerProfile.addBatch(batch);
	}

	/**
	 * Log in-app purchase
	 * 
	 * @param transactionId transaction ID
	 * @param currency - currency name
	 * @param price - product price
	 * @param productName - product name
	 */
	public void logTransaction(String transactionId, float price,
			String currency, String productName) {
		if (transactionId == null || currency == null || productName == null) {
			return;
		}

		if (Build.VERSION.SDK_INT < 10) {
			return;
		}

		// checkAndAddTransactionId records the ID, so a repeated ID is never sent again. The
		// payment goes in its own batch and is sent at once.
		if (playerProfile == null
				|| playerProfile.checkAndAddTransactionId(transactionId)) {
			DebugLog.info("MetricsSdk",
					"Transaction ID is duplicate or player has been marked as cheater");
		} else {
			EventBatch batch = new EventBatch(playerProfile.getLevel());

			batch.addEvent(playerProfile.getLevel(), new PaymentEvent(currency,
					transactionId, price, productName));
			EventSender.sendBatch(context, config.getWorker(), batch);
		}
	}

	public String getAppKey() {
		return appKey;
	}

	public String getSecretKey() {
		return secretKey;
	}
	
	public Context getContext() {
		return context;
	}

	public String getUserId() {
		return playerProfile != null ? playerProfile.getUserId() : null;
	}

	public String getCustomUdid() {
		return getUserId();
	}
	
	public void saveState() {
		// The session duration is added before saving so the stored tracker includes it. This also
		// runs from the crash handler.
		dbStore.addDuration(sessionStart, DeviceUtils.currentTimeMillis());
				
		StorageUtils.save(context, config, ServerConfig.TAG);
		StorageUtils.save(context, playerProfile, PlayerProfile.TAG);
		StorageUtils.save(context, currentBatch, EventBatch.TAG);
		StorageUtils.save(context, dbStore, RecordTracker.TAG);
	}
}
