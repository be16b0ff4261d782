package com.supersonic.mediationsdk.events;

import android.content.Context;
import android.text.TextUtils;

import com.supersonic.eventsmodule.DataBaseEventsStorage;
import com.supersonic.eventsmodule.EventData;
import com.supersonic.eventsmodule.EventsSender;
import com.supersonic.eventsmodule.IEventsManager;
import com.supersonic.eventsmodule.IEventsSenderResultListener;
import com.supersonic.mediationsdk.sdk.GeneralProperties;
import com.supersonic.mediationsdk.utils.GeneralPropertiesWorker;
import com.supersonic.mediationsdk.utils.SupersonicUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to send RV Events
 */
public class RewardedVideoEventsManager extends BaseEventsManager implements IEventsManager {

	/**
	 * Same design as InterstitialEventsManager, but with the "outcome" formatter (argument 1) and
	 * the "RV" table. The no-context instance has no database until start supplies one.
	 */
	private static RewardedVideoEventsManager sInstance;
	private String mCurrentPlacement;
	private AbstractEventsFormatter mFormatter;
	private String mFormatterType;
	private ArrayList<EventData> mLocalEvents;
	private int mSessionDepth;
	private int mTotalEvents;
	private boolean mIsEventsEnabled = true;
	private int mMaxNumberOfEvents = 100;
	private int mBackupThreshold = 1;
	private boolean mEventsSendInProgress = false;
	private DataBaseEventsStorage mDbStorage;

	private RewardedVideoEventsManager() {
		initState();
	}

	private RewardedVideoEventsManager(Context context) {
		initState();
		mDbStorage = new DataBaseEventsStorage(context, "supersonic_sdk.db", 5);
	}

	private void initState() {
		mSessionDepth = 1;
		mLocalEvents = new ArrayList<>();
		mTotalEvents = 0;
        mCurrentPlacement ="";
		mFormatter = EventsFormatterFactory.getFormatter("outcome", 1);
    }

	/**
	 * Singleton
	 */
	public static RewardedVideoEventsManager getInstance() {
		if (sInstance == null) {
			sInstance = new RewardedVideoEventsManager();
		}
		return sInstance;
	}


	/**
	 * Fields apart from mDbStorage and mFormatter are read from this object, not from sInstance,
	 * so it must be called on the singleton.
	 */
	public synchronized void start(Context context) {
		if (sInstance == null) {
			sInstance = new RewardedVideoEventsManager(context);
		}

		// The saved type, defaulting to "outcome", replaces the formatter from initState only if
		// the type differs.
		mFormatterType = SupersonicUtils.getDefaultRVEventsFormatterType(context, "outcome");
		verifyCurrentFormatter(mFormatterType);
        sInstance.mFormatter.setEventsServerUrl(SupersonicUtils.getDefaultRVEventsURL(context, null));

        // Get events from DB (if exists)
        if (sInstance.mDbStorage == null) {
            // The database is opened only when missing, and only then are rows left from a
            // previous run sent.
            sInstance.mDbStorage = new DataBaseEventsStorage(context, "supersonic_sdk.db", 5);

			if (!mEventsSendInProgress) {
				final JSONObject generalProperties = SupersonicUtils.getGeneralProperties(context);
				// The timestamp is captured before loading, so that clearEvents removes only what
				// was sent and keeps rows added during the send.
				final long latestEventTimestamp = mDbStorage.getLatestEventTimestamp("RV");
				ArrayList<EventData> dbEvents = sInstance.mDbStorage.loadEvents("RV");
				if (dbEvents.size() > 0) {
					// Set before the asynchronous send starts, so log does not begin a concurrent
					// one.
					mEventsSendInProgress = true;
					if (sInstance.mFormatter == null) {
                        sInstance.mFormatter = EventsFormatterFactory.getFormatter(mFormatterType, 1);
					}
					String formattedEvents = sInstance.mFormatter.format(dbEvents, generalProperties);
					final EventsSender eventsSender = new EventsSender(new IEventsSenderResultListener() {
						@Override
						public void onEventsSenderResult(boolean result) {
							if (result) {
								// remove the sent events from DB
								mDbStorage.clearEvents("RV", latestEventTimestamp);
							}
							// Reset whatever the result. Rows that failed stay in the database for
							// the next attempt.
							mEventsSendInProgress = false;
						}
					});
					eventsSender.execute(formattedEvents, sInstance.mFormatter.getEventsServerUrl());
				}
			}
		}

        SuperLooper.getLooper().post(new GeneralPropertiesWorker(context));
    }

    private void verifyCurrentFormatter(final String pRefreshedFormatterType) {
        if(!mFormatter.getFormatterType().equals(pRefreshedFormatterType)){
            mFormatter = EventsFormatterFactory.getFormatter(pRefreshedFormatterType, 1);
        }
    }

    @Override
	public void setBackupThreshold(int backupThreshold) {
        // A threshold must be positive. Otherwise the old value stays.
        if (backupThreshold > 0) {
            mBackupThreshold = backupThreshold;
        }
    }

	@Override
	public void setMaxNumberOfEvents(int maxNumberOfEvents) {
		// Only positive limits are accepted.
		if (maxNumberOfEvents > 0) {
			mMaxNumberOfEvents = maxNumberOfEvents;
		}
	}

	@Override
	public void setEventsUrl(final String pEventsUrl, final Context pContext) {
        // Empty URLs are ignored. A valid URL is saved even while mFormatter is null.
        if (!TextUtils.isEmpty(pEventsUrl)) {
            if (mFormatter != null) {
                mFormatter.setEventsServerUrl(pEventsUrl);
            }
            SupersonicUtils.saveDefaultRVEventsURL(pContext, pEventsUrl);
        }
	}

	@Override
	public void setFormatterType(final String formatterType, final Context context) {
		if (!TextUtils.isEmpty(formatterType)) {
			mFormatterType = formatterType;
            SupersonicUtils.saveDefaultRVEventsFormatterType(context, formatterType);
			verifyCurrentFormatter(formatterType);
		}
	}

	@Override
	public void setIsEventsEnabled(boolean enabled) {
		mIsEventsEnabled = enabled;
	}

	/**
	 * Add to the local events list
	 *
	 * @param event to store locally
	 */
	@Override
	public synchronized void log(EventData event) {
        // When disabled, events are discarded rather than buffered.
        if (event != null  && mIsEventsEnabled) {
            event.addToAdditionalData("sessionDepth", mSessionDepth);

            // add placement to event data if needed
            if(event.getEventId() == 2
                    || event.getEventId() == 10) {
                String currentPlacement = null;
                try {
                    JSONObject additionalData = new JSONObject(event.getAdditionalData());
                    currentPlacement = additionalData.optString("placement");
                } catch (JSONException error) {
                    error.printStackTrace();
                }
                setCurrentPlacement(currentPlacement);
            }
            else if (!TextUtils.isEmpty(mCurrentPlacement)){
                event.addToAdditionalData("placement", mCurrentPlacement);
            }

            // save event in a local events list
            mLocalEvents.add(event);
            // Reset only after a successful send. After a failure every event keeps reaching the
            // max count, and each one tries a send.
            mTotalEvents++;

            if (mDbStorage != null) {
                if (isServerInitCompleted()) {
					if (shouldSendEvents(event)) {
						// check if sending should occur
						if (!mEventsSendInProgress) {
							//create copies of event lists and clear global event list
							final ArrayList<EventData> tempLocalEvents = new ArrayList(mLocalEvents);
							mLocalEvents.clear();
							// take a timestamp of latest event stored in db (getLatestEventTimestamp might change during execution so save this value)
							final long latestEventTimestamp = mDbStorage.getLatestEventTimestamp("RV");
							final ArrayList<EventData> dbEvents = mDbStorage.loadEvents("RV");
							//create a combined list of events that includes the local events list and events that are in the db
							final ArrayList<EventData> eventsToSend = new ArrayList<EventData>(tempLocalEvents);
							eventsToSend.addAll(dbEvents);
							if (eventsToSend.size() > 0) {
								mEventsSendInProgress = true;
								GeneralProperties generalProperties = GeneralProperties.getProperties();
								String formattedEvents = mFormatter.format(eventsToSend, generalProperties.toJSON());
								final EventsSender eventsSender = new EventsSender(new IEventsSenderResultListener() {
									@Override
									public void onEventsSenderResult(boolean result) {
										if (result) {
											// remove from DB all events that already sent
											mDbStorage.clearEvents("RV", latestEventTimestamp);
											// after clearing db get all events. this will include the events that
											// had been inserted to db during send
											ArrayList<EventData> eventsFromDb = mDbStorage.loadEvents("RV");
											// Recounted as database rows plus the in-memory events
											// still waiting.
											mTotalEvents = eventsFromDb.size() + mLocalEvents.size();
										} else {
											// save unsent events to DB
											mDbStorage.saveEvents(tempLocalEvents, "RV");
										}
										mEventsSendInProgress = false;
									}
								});
								eventsSender.execute(formattedEvents, sInstance.mFormatter.getEventsServerUrl());
							}
						}
					} else if (shouldBackupEventsToDb(mLocalEvents)) {
						backupEventsToDb();
					}
				} else if (isTopPriorityEvent(event)) {
					// server init not completed yet, back up events to DB
					backupEventsToDb();
				}
			}

			// count a new session depth on the mediation provider's event
			if (event.getEventId() == 6
					&& "Mediation".equals(getProviderNameForEvent(event))) {
				mSessionDepth++;
			}
        }
    }

	private void backupEventsToDb(){
		mDbStorage.saveEvents(mLocalEvents, "RV");
		mLocalEvents.clear();
	}

	/**
	 * checks if events should be sent
	 * @return true if events should be sent, false otherwise
	 */
	private boolean shouldSendEvents(EventData currentEvent) {
		return isTopPriorityEvent(currentEvent) || (mTotalEvents >= mMaxNumberOfEvents);
	}

	/**
	 * determines if currentEvent is a top priority event that should be sent right away
	 *
	 * @return true if currentEvent is a top priority event, false otherwise
	 */
	private boolean isTopPriorityEvent(EventData currentEvent){
		// Operator precedence makes "Mediation" apply only to events 6, 1 and 15. Event 14 counts
		// from any provider.
		return ((currentEvent.getEventId() == 14)
				||
				((currentEvent.getEventId() == 6)
						|| (currentEvent.getEventId() == 1)
						|| (currentEvent.getEventId() == 15)) &&
						"Mediation".equals(getProviderNameForEvent(currentEvent)));
	}

	/**
	 * checks if events should be backed up to database
	 * @return true if events should be backed up to database, false otherwise
	 */
	private boolean shouldBackupEventsToDb(ArrayList<EventData> eventList) {
		return (eventList != null) ? (eventList.size() >= mBackupThreshold) ? true : false : false;
	}

	//set current placement
	private void setCurrentPlacement(final String pPlacement){
		if(TextUtils.isEmpty(pPlacement)){
			mCurrentPlacement = "";
		}
		else{
			mCurrentPlacement = pPlacement;
		}
	}
}
