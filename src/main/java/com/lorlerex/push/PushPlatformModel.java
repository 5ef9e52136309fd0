/*
 * Holds the serializable client state of a push registration: app credentials, device identity,
 * alias, badge and opt flag, staged free-tag changes, queued locations and the inbox list. init
 * compares incoming credentials and version with the stored ones and wipes everything through
 * reset on any mismatch, so credentials go in through init before the rest of the state is filled.
 * Free tags are staged by actionFreeTag into three pending lists (add, override, delete), kept
 * apart from the confirmed freeTags list. Locations pass a throttle in calcMinInitialTime driven
 * by DefaultApplicationConfiguration values, which notifyApplicationConfigurationChanged also
 * copies into the location request settings.
 */
package com.lorlerex.push;

import com.lorlerex.push.model.ApplicationConfiguration;
import com.lorlerex.push.model.DefaultApplicationConfiguration;
import com.lorlerex.push.model.FreeTag;
import com.lorlerex.push.model.Inbox;
import com.lorlerex.push.model.PushLocation;
import com.google.android.gms.location.LocationRequest;
import com.melrotia.common.DebugHelper;

import java.io.Serializable;
import java.util.ArrayList;

public class PushPlatformModel implements Serializable {
    private static final long serialVersionUID = -8348543812498621449L;
    /**
     * Integer.MIN_VALUE marks that no version has been recorded; reset puts it back, and init only
     * compares against it, never stores it.
     */
    private int registeredVersion = Integer.MIN_VALUE;

    /**
     * Action codes for actionFreeTag; each one selects which pending list receives the tag.
     */
    private static final int FREETAG_ACTION_ADD = 1;
    private static final int FREETAG_ACTION_REMOVE = 2;
    private static final int FREETAG_ACTION_OVERRIDE = 3;


    private String gcmSenderId;
    private String appId;
    private String appSecret;
    private String webId;
    private ApplicationConfiguration applicationConfiguration;
    private String deviceId;
    private String token;
    private String secret;
    private String alias;
    private int badge = 0;
    private boolean opt = true;
    private boolean registeredOnServer;
    private ArrayList<FreeTag> freeTags;
    private ArrayList<FreeTag> toAddFreeTags;
    private ArrayList<FreeTag> toOverrideFreeTags;
    private ArrayList<FreeTag> toDeleteFreeTags;
    private ArrayList<PushLocation> pushLocations;
    private PushLocation lastSentLocation;
    /**
     * The constructor runs reset, which sets this to false, so a new instance starts with location
     * use off until configuration or setUseLocation turns it on.
     */
    private boolean useLocation = true;
    private long locationRequestInterval;
    private long locationRequestFastestInterval;
    private int locationPriority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
    private ArrayList<Inbox> inboxes;
    /**
     * Minimum seconds between accepted locations, recomputed by calcMinInitialTime on each check
     * and seeded by notifyApplicationConfigurationChanged.
     */
    int minLocationTime;

    public PushPlatformModel() {
        reset();
    }

    /**
     * Tag and location lists become new empty lists, while inboxes becomes null and is recreated
     * lazily by getInboxes; credentials, token and secret are all cleared.
     */
    public void reset() {
        registeredVersion = Integer.MIN_VALUE;
        registeredOnServer = false;
        gcmSenderId = null;
        appId = null;
        appSecret = null;
        webId = null;
        applicationConfiguration = null;

        deviceId = null;
        token = null;
        secret = null;

        alias = null;
        badge = 0;
        opt = true;

        inboxes = null;

        freeTags = new ArrayList<FreeTag>();
        toAddFreeTags = new ArrayList<FreeTag>();
        toOverrideFreeTags = new ArrayList<FreeTag>();
        toDeleteFreeTags = new ArrayList<FreeTag>();
        pushLocations = new ArrayList<PushLocation>();

        useLocation = false;
        // These defaults are milliseconds (5000 and 1000); notifyApplicationConfigurationChanged
        // replaces both with a seconds value times 1000.
        locationRequestInterval = 5 * 1000; // 5 secondi
        locationRequestFastestInterval = 1 * 1000; // 1 secondi
        locationPriority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
        minLocationTime = 0;
    }

    /**
     * State survives only when all three stored credentials are non-null and equal to the
     * arguments and the version matches; otherwise reset wipes tokens, tags and locations before
     * the new credentials are stored. Since reset leaves registeredVersion at Integer.MIN_VALUE,
     * the caller must also call setRegisteredVersion, or the next init with identical arguments
     * resets again. Example: stored version 3, init called with 4, so the state is reset.
     */
    public void init(String appId, String appSecret, String gcmSenderId, int registeredVersion) {
        // The null check comes first so that the equals calls in the next branch never run on a
        // null stored value.
        if (this.appId == null || this.appSecret == null || this.gcmSenderId == null) {
            reset();
            initCredentials(appId, appSecret, gcmSenderId);

        } else if (registeredVersion != this.registeredVersion || !this.appId.equals(appId) || !this.appSecret.equals(appSecret)
                || (!this.gcmSenderId.equals(gcmSenderId))) {
            reset();
            initCredentials(appId, appSecret, gcmSenderId);
        }
    }

    private void initCredentials(String appId, String appSecret, String gcmSenderId) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.gcmSenderId = gcmSenderId;
    }

    /**
     * Queues the location and returns true only when location use is on and the throttle accepts
     * it; an accepted point becomes lastSentLocation, the reference for the next check. The add
     * locks on the list, the same lock emptyPushLocations uses.
     */
    public boolean addPushLocation(PushLocation pushLocation) {
        boolean ret = false;
        if (useLocation) {
            ret = calcMinInitialTime(pushLocation);
            if (ret) {
                synchronized (pushLocations) {
                    pushLocations.add(pushLocation);
                }
                DebugHelper.d("Location added ");
                this.lastSentLocation = pushLocation;

            }
        }
        return ret;
    }

    /**
     * The first point is always accepted and sets minLocationTime to the configured initial time,
     * or -1 without a DefaultApplicationConfiguration. Later points are accepted when the
     * configuration is of another type or null, or when more than locationMaxTime seconds have
     * passed. Otherwise a point is rejected if it moved less than locationMinDistance, or if too
     * little time passed for its speed. Example with k=2, initial time 30, min distance 50, max
     * time 600: 500 m in 100 s gives speed 5 and threshold 4*5+30=50, and since 100≥50 it is
     * accepted; 500 m in 20 s gives threshold 130, so it is rejected.
     */
    private boolean calcMinInitialTime(PushLocation pl) {
        boolean ret = true;
        if (lastSentLocation == null) {
            this.minLocationTime = getLocationConfInitialMinTime();
        } else {
            if (this.applicationConfiguration instanceof DefaultApplicationConfiguration) {
                DefaultApplicationConfiguration dac = (DefaultApplicationConfiguration) applicationConfiguration;
                float distance = pl.distanceFrom(this.lastSentLocation);
                // Epochs set by the PushLocation constructors are seconds, so timeDiff is seconds
                // and speed is meters per second.
                int timeDiff = (int) (pl.getEpoch() - this.lastSentLocation.getEpoch());
                DebugHelper.d("Location distance : " + distance + " timeDiff=" + timeDiff + "  lastSendLocation:" + this.lastSentLocation);
                float speed = 0;
                int locationMaxTime = dac.getLocationMaxTime();
                int locationMinDistance = dac.getLocationMinDistance();
                if (timeDiff <= locationMaxTime) {
                    if (distance < locationMinDistance) {
                        ret = false;
                    } else {
                        // With zero elapsed time the speed stays 0 instead of dividing, so the
                        // threshold falls back to the initial minimum time and the point is
                        // rejected whenever that time is positive.
                        if (timeDiff != 0) {
                            speed = distance / (float) timeDiff;
                        }
                        float k = dac.getLocationTimeFactor();
                        this.minLocationTime = (int) (k * k * speed + dac.getLocationInitialMinTime());
                        DebugHelper.d("Recalc minLocationTime =" + this.minLocationTime + ", speed : " + speed);
                        if (timeDiff < minLocationTime) {
                            ret = false;
                        }
                    }
                }
            }

        }
        return ret;
    }

    public void emptyPushLocations() {
        synchronized (pushLocations) {
            pushLocations.clear();
        }
    }

    /**
     * Returns the live list that addPushLocation and emptyPushLocations lock on, not a copy.
     */
    public ArrayList<PushLocation> getPushLocations() {
        return pushLocations;
    }

    public void addFreeTag(String k, String v) {
        actionFreeTag(FREETAG_ACTION_ADD, k, v);
    }

    public void overrideFreeTag(String k, String v) {
        actionFreeTag(FREETAG_ACTION_OVERRIDE, k, v);
    }

    public void removeFreeTag(String k, String v) {
        actionFreeTag(FREETAG_ACTION_REMOVE, k, v);
    }

    /**
     * Add is skipped if the pair is already confirmed in freeTags, and any action is skipped if
     * the pair is already in its pending list. Otherwise the value joins the pending tag with the
     * same key, or starts a new one. Override replaces that tag's values, so the last override
     * wins, while add and remove accumulate. Example: override color=red then color=blue leaves
     * color=[blue]; add size=S then size=M leaves size=[S, M]. The pending lists are not checked
     * against each other, so adding and then removing one pair leaves it in both lists.
     */
    public void actionFreeTag(int action, String k, String v) {
        ArrayList<FreeTag> list = null;
        switch (action) {
            case FREETAG_ACTION_ADD:
                if (FreeTag.containsInList(freeTags, k, v)) {
                    return;
                }
                list = toAddFreeTags;
                break;
            case FREETAG_ACTION_OVERRIDE:
                list = toOverrideFreeTags;
                break;
            case FREETAG_ACTION_REMOVE:
                list = toDeleteFreeTags;
                break;
        }
        if (!FreeTag.containsInList(list, k, v)) {
            //Controllo se c'è già per la key
            FreeTag ft = FreeTag.findInList(list, k);
            if (ft == null) {
                ft = new FreeTag(k, v);
                list.add(ft);
            } else {
                if (action == FREETAG_ACTION_OVERRIDE) {
                    DebugHelper.d("Action is override remove " + v);
                    ft.addValueExclusively(v);
                } else
                    ft.addValue(v);
            }
        }

    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getToken() {
        return token;
    }

    public String getSecret() {
        return secret;
    }


    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setApplicationConfiguration(ApplicationConfiguration applicationConfiguration) {
        this.applicationConfiguration = applicationConfiguration;
    }
    /**
     * Lazily creates a default configuration so callers never get null; its values stay zero or
     * false until parseConfiguration runs. Other methods read the field directly and do not
     * trigger this creation.
     */
    public ApplicationConfiguration getApplicationConfiguration() {
        if(applicationConfiguration==null)
            this.applicationConfiguration=new DefaultApplicationConfiguration();
        return this.applicationConfiguration;
    }

    /*
    Applica la configurazione ricevuta ai parametri di localizzazione
     */
    public void notifyApplicationConfigurationChanged() {
        // Does nothing unless the configuration is a DefaultApplicationConfiguration. Accuracy
        // codes 1 to 4 map to priorities from no power to high accuracy, and any other code keeps
        // the current priority. Both request intervals become the initial minimum time in
        // milliseconds, so 30 gives 30000.
        if (applicationConfiguration instanceof DefaultApplicationConfiguration) {
            DefaultApplicationConfiguration dac = (DefaultApplicationConfiguration) applicationConfiguration;
            this.useLocation = dac.isUseLocation();
            int locationAccuracy = dac.getLocationAccurancy();
            switch (locationAccuracy) {
                case 1:
                    this.locationPriority = LocationRequest.PRIORITY_NO_POWER;
                    break;
                case 2:
                    this.locationPriority = LocationRequest.PRIORITY_LOW_POWER;
                    break;
                case 3:
                    this.locationPriority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
                    break;
                case 4:
                    this.locationPriority = LocationRequest.PRIORITY_HIGH_ACCURACY;
                    break;
            }
            this.minLocationTime = dac.getLocationInitialMinTime();
            this.locationRequestFastestInterval = this.minLocationTime * 1000;
            this.locationRequestInterval = this.minLocationTime * 1000;
        }
    }


    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public int getBadge() {
        return badge;
    }

    public void setBadge(int badge) {
        this.badge = badge;
    }

    public boolean isOpt() {
        return opt;
    }

    public void setOpt(boolean opt) {
        this.opt = opt;
    }

    public String getGcmSenderId() {
        return gcmSenderId;
    }

    public void setGcmSenderId(String gcmSenderId) {
        this.gcmSenderId = gcmSenderId;
    }

    public int getRegisteredVersion() {
        return registeredVersion;
    }

    public void setRegisteredVersion(int registeredVersion) {
        this.registeredVersion = registeredVersion;
    }

    public boolean isUseLocation() {
        return useLocation;
    }

    public void setUseLocation(boolean useLocation) {
        this.useLocation = useLocation;
    }

    public long getLocationRequestInterval() {
        return locationRequestInterval;
    }

    public void setLocationRequestInterval(long locationRequestInterval) {
        this.locationRequestInterval = locationRequestInterval;
    }

    public long getLocationRequestFastestInterval() {
        return locationRequestFastestInterval;
    }

    public void setLocationRequestFastestInterval(long locationRequestFastestInterval) {
        this.locationRequestFastestInterval = locationRequestFastestInterval;
    }

    public int getLocationPriority() {
        return locationPriority;
    }

    /**
     * Returns -1 when there is no DefaultApplicationConfiguration to read from.
     */
    public int getLocationConfInitialMinTime() {
        int ret = -1;
        if (applicationConfiguration instanceof DefaultApplicationConfiguration) {
            DefaultApplicationConfiguration dac = (DefaultApplicationConfiguration) applicationConfiguration;
            ret = dac.getLocationInitialMinTime();
        }
        return ret;
    }

    public ArrayList<FreeTag> getFreeTags() {
        return freeTags;
    }

    public void setFreeTags(ArrayList<FreeTag> freeTags) {
        this.freeTags = freeTags;
    }

    public ArrayList<FreeTag> getToAddFreeTags() {
        return toAddFreeTags;
    }

    public void setToAddFreeTags(ArrayList<FreeTag> toAddFreeTags) {
        this.toAddFreeTags = toAddFreeTags;
    }

    public ArrayList<FreeTag> getToOverrideFreeTags() {
        return toOverrideFreeTags;
    }

    public void setToOverrideFreeTags(ArrayList<FreeTag> toOverrideFreeTags) {
        this.toOverrideFreeTags = toOverrideFreeTags;
    }

    public ArrayList<FreeTag> getToDeleteFreeTags() {
        return toDeleteFreeTags;
    }

    public void setToDeleteFreeTags(ArrayList<FreeTag> toDeleteFreeTags) {
        this.toDeleteFreeTags = toDeleteFreeTags;
    }

    public boolean isRegisteredOnServer() {
        return registeredOnServer;
    }

    public void setRegisteredOnServer(boolean registeredOnServer) {
        this.registeredOnServer = registeredOnServer;
    }

    /**
     * Recreated on demand because reset sets the list to null.
     */
    public ArrayList<Inbox> getInboxes() {
        if (inboxes == null) {
            inboxes = new ArrayList<>();
        }
        return inboxes;
    }

    public String getWebId() {
        return webId;
    }

    public void setWebId(String webId) {
        this.webId = webId;
    }
}
