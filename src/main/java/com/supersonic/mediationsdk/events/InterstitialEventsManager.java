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
 * Class to send IS Events
 */
public class InterstitialEventsManager extends BaseEventsManager implements IEventsManager {

	/**
	 * Held by getInstance and start. The no-context constructor leaves mDbStorage null, so log
	 * neither sends nor backs up events until start supplies a storage.
	 */
	private static InterstitialEventsManager sInstance;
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

	private InterstitialEventsManager() {
	    initState();
	}

	private InterstitialEventsManager(Context context) {
	    initState();
	    mDbStorage = new DataBaseEventsStorage(context, "supersonic_sdk.db", 5);
	}

    /**
     * Shared by both constructors: session depth starts at 1, no placement is remembered, and the
     * formatter defaults to "ironbeast" until start or setFormatterType changes it.
     */
    private void initState() {
		mSessionDepth = 1;
        mLocalEvents = new ArrayList<>();
		mTotalEvents = 0;
        mCurrentPlacement = "";
        mFormatter = EventsFormatterFactory.getFormatter("ironbeast", 2);
    }

	/**
	 * Singleton
	 */
	public static InterstitialEventsManager getInstance() {
		if (sInstance == null) {
			sInstance = new InterstitialEventsManager();
		}
		return sInstance;
	}


	/**
	 * start replaces sInstance only when it is null. Apart from that the fields belong to the
	 * object it is called on, while mDbStorage and mFormatter are read through sInstance, so both
	 * must be the same object, as they are through getInstance().start(context).
	 */
	public synchronized void start(Context context) {
		if (sInstance == null) {
			sInstance = new InterstitialEventsManager(context);
		}

		// The saved formatter type, defaulting to "ironbeast", wins over the one set by initState.
		// verifyCurrentFormatter swaps the formatter only when the type differs.
		mFormatterType = SupersonicUtils.getDefaultISEventsFormatterType(context, "ironbeast");
		verifyCurrentFormatter(mFormatterType);
        sInstance.mFormatter.setEventsServerUrl(SupersonicUtils.getDefaultISEventsURL(context, null));

        // Get events from DB (if exists)
        if (sInstance.mDbStorage == null) {
			// This runs only on the first start with no storage. It flushes events left in the
			// database from an earlier run.
			sInstance.mDbStorage = new DataBaseEventsStorage(context, "supersonic_sdk.db", 5);

			if (!mEventsSendInProgress) {
				final JSONObject generalProperties = SupersonicUtils.getGeneralProperties(context);
				// The timestamp is read before loading. A successful send then clears only events
				// up to this point, and rows written while the send runs stay for the next send.
				final long latestEventTimestamp = mDbStorage.getLatestEventTimestamp("IS");
				ArrayList<EventData> dbEvents = sInstance.mDbStorage.loadEvents("IS");
				if (dbEvents.size() > 0) {
					// Set before the asynchronous send so that log does not start a second,
					// overlapping send.
					mEventsSendInProgress = true;
					if (sInstance.mFormatter == null) {
                        sInstance.mFormatter = EventsFormatterFactory.getFormatter(mFormatterType, 2);
					}
					String formattedEvents = sInstance.mFormatter.format(dbEvents, generalProperties);
					final EventsSender eventsSender = new EventsSender(new IEventsSenderResultListener() {
						@Override
						public void onEventsSenderResult(boolean result) {
							if (result) {
								mDbStorage.clearEvents("IS", latestEventTimestamp);
							}
							// The flag is cleared on failure too. Rows that failed to send stay in
							// the database and go out with the next send.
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
        // This throws if mFormatter is null. It relies on initState always setting one.
        if(!mFormatter.getFormatterType().equals(pRefreshedFormatterType)){
            mFormatter = EventsFormatterFactory.getFormatter(pRefreshedFormatterType, 2);
        }
    }

    @Override
	public void setBackupThreshold(int backupThreshold) {
		// Zero or negative values are ignored, so the threshold stays at least 1.
		if (backupThreshold > 0) {
			mBackupThreshold = backupThreshold;
		}
	}

	@Override
	public void setMaxNumberOfEvents(int maxNumberOfEvents) {
		// Values of zero or less are ignored and the previous limit is kept.
		if (maxNumberOfEvents > 0) {
			mMaxNumberOfEvents = maxNumberOfEvents;
		}
	}

	@Override
	public void setEventsUrl(final String pEventsUrl, final Context pContext) {
		// An empty URL is neither applied nor saved. A non-empty one is saved even if there is no
		// formatter yet.
		if (!TextUtils.isEmpty(pEventsUrl)) {
			if(mFormatter != null) {
				mFormatter.setEventsServerUrl(pEventsUrl);
			}
            SupersonicUtils.saveDefaultISEventsURL(pContext, pEventsUrl);
		}
	}

	@Override
	public void setFormatterType(final String formatterType, final Context context) {
		if (!TextUtils.isEmpty(formatterType)) {
			mFormatterType = formatterType;
            SupersonicUtils.saveDefaultISEventsFormatterType(context, formatterType);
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
        // Disabled logging drops events outright: they are neither kept locally nor written to the
        // database.
        if (event != null && mIsEventsEnabled) {
            event.addToAdditionalData("sessionDepth", mSessionDepth);

            // add placement to event data if needed
            if(event.getEventId() == 23){
                // optString returns "" when the key is absent. The placement stays null only if
                // the data does not parse, and setCurrentPlacement turns both cases into "".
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
            // mTotalEvents counts every logged event. Only a successful send resets it, so after a
            // failed send each later event meets the mMaxNumberOfEvents limit again.
            mTotalEvents++;

			if (mDbStorage != null) {
				// Before server init, only top-priority events cause a write to the database.
				// Other events wait in memory.
				if (isServerInitCompleted()) {
					if (shouldSendEvents(event)) {
						// check if sending should occur
						if (!mEventsSendInProgress) {
							//create copies of event lists and clear global event list
							final ArrayList<EventData> tempLocalEvents = new ArrayList(mLocalEvents);
							mLocalEvents.clear();
							// take a timestamp of latest event stored in db (getLatestEventTimestamp might change during execution so save this value)
							final long latestEventTimestamp = mDbStorage.getLatestEventTimestamp("IS");
							final ArrayList<EventData> dbEvents = mDbStorage.loadEvents("IS");
							//create a combined list of events that includes the local events list and events that are in the db
							final ArrayList<EventData> eventsToSend = new ArrayList<EventData>(tempLocalEvents);
							eventsToSend.addAll(dbEvents);
							if (eventsToSend.size() > 0) {
								mEventsSendInProgress = true;
								GeneralProperties generalProperties = GeneralProperties.getProperties();
								String formattedEvents = mFormatter.format(eventsToSend, generalProperties.toJSON());
								final EventsSender eventsSender = new EventsSender(
										new IEventsSenderResultListener() {
											@Override
											public void onEventsSenderResult(boolean result) {
												if (result) {
													// remove from DB all events that already sent
													mDbStorage.clearEvents("IS", latestEventTimestamp);
													// after clearing db get all events. this will include the events that
													// had been inserted to db during send
													ArrayList<EventData> eventsFromDb = mDbStorage.loadEvents("IS");
													// The counter is rebuilt from what is still waiting,
													// in the database and in memory, so the next trigger
													// is measured from there.
													mTotalEvents = eventsFromDb.size() + mLocalEvents.size();
												} else {
													// save unsent events to DB
													mDbStorage.saveEvents(tempLocalEvents, "IS");
												}
												mEventsSendInProgress = false;
											}
										});
								eventsSender.execute(formattedEvents, mFormatter.getEventsServerUrl());
							}
						}
					} else if (shouldBackupEventsToDb(mLocalEvents)){
						backupEventsToDb();
					}
				} else if (isTopPriorityEvent(event)) {
					// server init not completed yet, back up events to DB
					backupEventsToDb();
				}
			}

            // count a new session depth on the mediation provider's event
            if(event.getEventId() == 26
            		&& "Mediation".equals(getProviderNameForEvent(event))) {
                mSessionDepth++;
            }
		}
	}

	private void backupEventsToDb(){
		// The list is cleared after saving so the same events are not saved twice.
		mDbStorage.saveEvents(mLocalEvents, "IS");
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
		// Event 14 counts as top priority from any provider. Events 26 and 21 count only from
		// "Mediation".
		return ((currentEvent.getEventId() == 14)
				||
				(((currentEvent.getEventId() == 26)
						|| (currentEvent.getEventId() == 21)) &&
						"Mediation".equals(getProviderNameForEvent(currentEvent))));
	}


	/**
	 * checks if events should be backed up to database
	 * @return true if events should be backed up to database, false otherwise
	 */
	private boolean shouldBackupEventsToDb(ArrayList<EventData> eventList) {
		// Same as eventList != null && eventList.size() >= mBackupThreshold.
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
