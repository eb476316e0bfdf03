/*
 * Runs the watch side of a story that a paired handheld drives, showing its notifications as a
 * scrolling list. Once the Wearable data layer connects, the activity finds the handheld through a
 * capability and reads the "/playerData" data item into playerData. From that item it rebuilds
 * mSequence, the full list of story notifications, out of an asset stream or JSON string lists.
 * update shows only the notifications whose fire time has passed, and getCurrentSequence posts a
 * delayed refresh for the next one. Menu and popup choices go back to the handheld as message
 * paths, and the handheld's answer returns as a changed data item.
 */
package com.tordazo.lifeline;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.support.wearable.view.WatchViewStub;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tordazo.lifeline.data.LifeLineNotification;
import com.tordazo.lifeline.data.StoryData;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Implements the data listener and both connection callback interfaces, so this one instance is
 * registered with the GoogleApiClient and with DataApi.
 */
public class MainActivity extends Activity
        implements DataApi.DataListener,
        GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks {

    /**
     * Set true in onResume and false in onPause.
     */
    public boolean      isActive;
    private int         mCurrentScrollPosition = 0;
    /**
     * Shared popup container that every showMessage call refills. It is hidden as soon as the
     * layout inflates.
     */
    private ScrollView  mConfirmPopup;
    /**
     * Overlay menu holding the rewind and fast-mode buttons. showMenu only reveals it when
     * rewinding is enabled.
     */
    private FrameLayout mMenu;
    private ImageButton mMenuRewindButton;
    private ImageButton mMenuFastModeButton;
    private SurfaceView mMenuCloseSurfaceButton;
    /**
     * update replaces the adapter's mNotifications with the visible slice of mSequence on every
     * refresh.
     */
    private WearStoryListAdapter    mAdapter;
    private LinearLayoutManager     mLinearLayoutManager;
    /**
     * Full story list, including notifications whose time has not come. loadPlayerData rebuilds it
     * from scratch and messageRecieved appends to it; getCurrentSequence filters it by time.
     */
    List<LifeLineNotification>      mSequence;
    /**
     * Holds the keys copied from the data map plus "variables", "sequence" and the boolean
     * defaults filled in by loadPlayerData.
     */
    public HashMap<String, Object>  playerData;

    /**
     * Shown in place of the list when no handheld is reachable. Tapping it retries
     * loadPlayerDataFromDataLayer.
     */
    private TextView     mConnectionError;
    private RecyclerView mListView;

    private GoogleApiClient mGoogleApiClient;
    /**
     * Stays null until a capability result arrives, and becomes null again when no node is
     * reachable. While it is null, sendMessageToHandheld only logs and drops the message.
     */
    private String          mHandheldNodeID;
    /**
     * Set while a connection resolution is running, or when none exists, so onConnectionFailed
     * does not start another one. Only onConnected clears it.
     */
    private boolean         mResolvingError = false;


    /**
     * Capability that the handheld node advertises. It is used both for the one-off lookup and for
     * the change listener.
     */
    private String LIFELINE_STORY_OWNER = "lifeline_story_owner";
    private String TAG = "Lifeline";

    //phone data constants:
    public static final String VARIABLES = "variables-";

    /**
     * Holds the most recently created activity, assigned first thing in onCreate. Click listeners
     * and callbacks reach the activity through getInstance.
     */
    private static MainActivity sSharedMainActivity;
    /**
     * Returns null before any onCreate has run.
     */
    public static MainActivity getInstance() { return sSharedMainActivity;}

    /**
     * Parses a JSON array of notifications and appends it to mSequence on the UI thread. The
     * caller's thread is not assumed. Only the batch's last element is tested against the list, so
     * if it is already present the whole batch is skipped; for example, with mSequence [A, B], a
     * message [A, B] adds nothing. The message must hold at least one element, because its last
     * element is read.
     */
    public void messageRecieved(String message){
        // The anonymous TypeToken keeps the generic element type, so Gson builds
        // LifeLineNotification objects rather than plain maps.
        final List<LifeLineNotification> notifications = new Gson().fromJson(message,
                new TypeToken<ArrayList<LifeLineNotification>>(){}.getType());

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // mSequence is still null if no player data has loaded yet, so an incoming message
                // starts a new list.
                if (mSequence == null){
                    mSequence = new ArrayList<LifeLineNotification>();
                }

                // only append when the last received notification isn't already part of the sequence
                if (mSequence.isEmpty() || !mSequence.contains(notifications.get(notifications.size() - 1))){
                    mSequence.addAll(notifications);
                }

                // Refreshes the adapter so the new notifications show as soon as their fire times
                // allow.
                update();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sSharedMainActivity = this;

        // Obtains the StoryData instance with this context before any word lookup or language load
        // uses it.
        StoryData.getInstance(this);

        setContentView(R.layout.activity_main);

        // Keeps the watch screen on while this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        final WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
        // Views inside the stub exist only after it inflates its round or square layout, so every
        // lookup and listener is set in this callback. update relies on mAdapter and
        // mLinearLayoutManager, which are assigned here.
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {

                mListView = (RecyclerView) stub.findViewById(R.id.wearable_list);

                // Vertical layout, not reversed, so the newest notification is at the bottom.
                mLinearLayoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);
                mListView.setLayoutManager(mLinearLayoutManager);

                // Starts empty; update later swaps in the visible slice of the sequence.
                mAdapter = new WearStoryListAdapter(getApplicationContext(), new ArrayList<LifeLineNotification>());
                mListView.setAdapter(mAdapter);

                mMenu = (FrameLayout) stub.findViewById(R.id.menu);
                mMenuCloseSurfaceButton = (SurfaceView) stub.findViewById(R.id.menu_close_surface);
                mMenuRewindButton = (ImageButton) stub.findViewById(R.id.menu_rewind_button);
                mMenuFastModeButton = (ImageButton) stub.findViewById(R.id.menu_fast_button);
                mMenuCloseSurfaceButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MainActivity.getInstance().hideMenu();
                    }
                });
                mMenuFastModeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MainActivity.getInstance().buttonClicked(mMenuFastModeButton);
                    }
                });
                mMenuRewindButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MainActivity.getInstance().buttonClicked(mMenuRewindButton);
                    }
                });

                // The popup stays hidden until showMessage fills it and calls showPopup.
                mConfirmPopup = (ScrollView) stub.findViewById(R.id.confirm_popup);
                mConfirmPopup.setVisibility(View.GONE);

                mConnectionError = (TextView) stub.findViewById(R.id.connectivity_error_message);
                // Tapping the connection error re-reads the player data, which also resends
                // "/firstLaunch/0" if the item is still missing.
                mConnectionError.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadPlayerDataFromDataLayer();
                    }
                });

                // The menu starts closed, using the same fade-out that hideView uses later.
                hideMenu();
            }
        });

        // Connection results arrive later through onConnected or onConnectionFailed.
        setupDataLayer();

    }


    /**
     * Builds a client with the Wearable API and this activity as both callback targets. connect is
     * asynchronous, so nothing here waits for the result.
     */
    public void setupDataLayer(){
        mGoogleApiClient = new GoogleApiClient.Builder(this)
            .addApi(Wearable.API)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .build();

        mGoogleApiClient.connect();

    }

    /**
     * Checks Google Play services first, then marks the activity active and reconnects, because
     * onPause disconnects the client.
     */
    @Override
    protected void onResume() {
        super.onResume();

        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (status != ConnectionResult.SUCCESS) {
            // The error dialog uses request code 0, which onActivityResult handles.
            GooglePlayServicesUtil.getErrorDialog(status, this, 0).show();
        }

        isActive = true;
        // Removes any notification posted with id 0 now that the story is on screen.
        NotificationManagerCompat.from(this).cancel(0);

        // Reconnects because onPause disconnects. onConnected then re-registers the listeners and
        // reloads the player data.
        mGoogleApiClient.connect();
    }

    /**
     * Shows either the error text or the list, never both. The switch is posted to the UI thread
     * because it is called from data-layer callbacks and message sends.
     */
    public void toggleConnectionError(final boolean pVisible){

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (pVisible){
                    mConnectionError.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.GONE);
                }
                else{
                    mConnectionError.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                }

            }
        });

    }

    @Override //ConnectionCallbacks
    public void onConnected(Bundle connectionHint) {
        Log.d(TAG, "onConnected: ");
        // Registered only once the client is connected. onConnectionSuspended and onPause remove
        // it.
        Wearable.DataApi.addListener(mGoogleApiClient, this);

        // A successful connection ends any pending resolution, so a later failure may try again.
        mResolvingError = false;

        // The current reachable owners and any later changes both go through
        // updateStoryOwnerCapability, which keeps mHandheldNodeID current.
        Wearable.CapabilityApi.getCapability(mGoogleApiClient, LIFELINE_STORY_OWNER,
                CapabilityApi.FILTER_REACHABLE).setResultCallback(
                    new ResultCallback<CapabilityApi.GetCapabilityResult>() {
                        @Override
                        public void onResult(CapabilityApi.GetCapabilityResult getCapabilityResult) {
                            updateStoryOwnerCapability(getCapabilityResult.getCapability());
                        }
                    }
        );

        // Keeps mHandheldNodeID current when the handheld appears, disappears or moves out of
        // range after the first lookup.
        CapabilityApi.CapabilityListener capabilityListener =
                new CapabilityApi.CapabilityListener() {
                    @Override
                    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
                        updateStoryOwnerCapability(capabilityInfo);
                    }
                };

        Wearable.CapabilityApi.addCapabilityListener(
                mGoogleApiClient,
                capabilityListener,
                LIFELINE_STORY_OWNER);

        // Loads the current player data now that the client is connected. If no item exists, this
        // asks the handheld to start the story.
        loadPlayerDataFromDataLayer();

    }

    @Override //ConnectionCallbacks
    public void onConnectionSuspended(int cause) {
        // The data listener is removed here and registered again in the next onConnected.
        Log.d(TAG, "onConnectionSuspended");
        Wearable.DataApi.removeListener(mGoogleApiClient, this);
    }

    @Override //OnConnectionFailedListener
    public void onConnectionFailed(ConnectionResult result){
        Log.d(TAG, "onConnectionFailed");
        toggleConnectionError(true);

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Disconnected from Google Api Service");
        }

        if (mResolvingError) {
            // Already attempting to resolve an error.
            return;
        }
        else if (result.hasResolution()) {
            try {
                mResolvingError = true;
                // Launches the system flow that can repair the connection, such as updating or
                // signing in to Play services.
                result.startResolutionForResult(this, REQUEST_RESOLVE_ERROR);
            } catch (IntentSender.SendIntentException e) {
                // There was an error with the resolution intent. Try again.
                mGoogleApiClient.connect();
            }
        } else {
            // With no resolution available, the flag blocks further attempts until a connection
            // succeeds.
            mResolvingError = true;
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
        isActive = false;
        Wearable.DataApi.removeListener(mGoogleApiClient, this);
        mGoogleApiClient.disconnect();
    }

    @Override  // DataListener
    public void onDataChanged(DataEventBuffer events) {
        for (DataEvent event : events) {

            // Deleted data items are ignored.
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                // DataItem changed
                DataItem item = event.getDataItem();
                if (item.getUri().getPath().compareTo("/playerData") == 0) {
                    final DataMap dataMap = DataMapItem.fromDataItem(item).getDataMap();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadPlayerDataFromDataMap(dataMap);

                        }
                    });

                }

            } else if (event.getType() == DataEvent.TYPE_DELETED) {
                // DataItem deleted
            }
        }
    }

    /** Updates the detected capability. Call this to force a capability update. */
    private void updateStoryOwnerCapability(CapabilityInfo capabilityInfo) {
        // An empty node set shows the connection error, and pickBestNodeId then returns null, so
        // outgoing messages are dropped until a node returns.
        final Set<Node> connectedNodes = capabilityInfo.getNodes();
        if (connectedNodes.size() == 0){
            toggleConnectionError(true);
        }
        else{
            toggleConnectionError(false);
        }
        Log.d(TAG, "picking best node from: " + connectedNodes.size() + " nodes");
        mHandheldNodeID = pickBestNodeId(connectedNodes);
    }

    /**
     *  Picks the "best" node to send messages to
     * In some cases the capability may have multiple nodes, we need to pick the "best" node for the feature. 
     * For Wear the best node is nearby; e.g. in case of a phone+watch the watch would connect with the 
     * phone that is nearby. Using a nearby node provides the best experience.
     */
    private String pickBestNodeId(Set<Node> nodes) {
        // Returns the first nearby node. Otherwise it returns the last node in the set's iteration
        // order, or null for an empty set. For example, nodes [A, B] with only B nearby gives B;
        // with neither nearby it gives whichever of them is iterated last.
        String bestNodeId = null;
        for (Node node : nodes) {
            if (node.isNearby()) {
                return node.getId();
            }
            bestNodeId = node.getId();
        }
        return bestNodeId;
    }

    /**
     * Function to send message to the nearest / appropriate device on the basis of the capabilities
     */
    public void sendMessageToHandheld(String message){

        if (mHandheldNodeID != null){
            Log.d(TAG, "Sending message: " + message);
            // The path carries both the command and its argument, so the handheld parses the path
            // string itself.
            Wearable.MessageApi.sendMessage(mGoogleApiClient, mHandheldNodeID, message, null);
            toggleConnectionError(false);
        }
        else{
            Log.d(TAG, "Unable to send message: missing valid nodeID");

        }
    }


    /**
     * looks up the player data item in the data layer, or tells the handheld that this is the first launch
     */
    public void loadPlayerDataFromDataLayer(){

        if (!mGoogleApiClient.isConnected()) {
            Log.d(TAG, "loadPlayerDataFromDataLayer: apiClient not connected");
            return;
        }


        Log.d(TAG, "loadPlayerDataFromDataLayer: start");

        PendingResult<DataItemBuffer> results = Wearable.DataApi.getDataItems(mGoogleApiClient);

        results.setResultCallback(new ResultCallback<DataItemBuffer>() {
            @Override
            public void onResult(DataItemBuffer dataItems) {
                Log.d(TAG, "loadPlayerDataFromDataLayer: onResult");

                boolean foundItem = false;

                for (int i = 0; i < dataItems.getCount(); i++) {

                    Log.d(TAG, "loadPlayerDataFromDataLayer: key: " + dataItems.get(i).getUri().toString());
                    // Only the path is compared, so an item from any node with this path counts.
                    // The loop breaks at the first match.
                    if (dataItems.get(i).getUri().getPath().compareTo("/playerData") == 0) {
                        Log.d(TAG, "loadPlayerDataFromDataLayer: found result: " + dataItems.get(i).getUri().toString());

                        final DataMap dataMap = DataMapItem.fromDataItem(dataItems.get(i)).getDataMap();
                        // Runs inside the result callback, so the DataMap is read before the
                        // buffer is released below.
                        loadPlayerDataFromDataMap(dataMap);

                        foundItem = true;

                        break;
                    }
                }

                if (!foundItem){

                    Log.d(TAG, "FIRST LAUNCH");
                    // If mHandheldNodeID is still null at this point, the request is only logged
                    // and not sent.
                    sendMessageToHandheld("/firstLaunch/0");

                }

                // The buffer is released once here, after any DataMap has been extracted, whether
                // or not an item was found.
                dataItems.release();

            }
        });

    }

    /**
     * copies the data map into playerData and fetches the sequence asset if there is one
     */

    public void loadPlayerDataFromDataMap(DataMap dataMap){
        playerData = new HashMap<String, Object>();
        HashMap<String, Object> variables = new HashMap<String, Object>();
        for (String currentKey : dataMap.keySet()) {

            if (currentKey.startsWith(VARIABLES)){
                variables.put(currentKey.replaceFirst(VARIABLES, ""), (String) dataMap.get(currentKey));
            }
            else{
                playerData.put(currentKey, dataMap.get(currentKey));
            }
        }
        playerData.put("variables", variables);

        // getAsset returns null when the key is absent.
        Asset sequenceAsset = dataMap.getAsset("sequence-asset");

        if (sequenceAsset == null){
            loadPlayerData();
        }
        else{
            Wearable.DataApi.getFdForAsset(mGoogleApiClient, sequenceAsset).setResultCallback(new ResultCallback<DataApi.GetFdForAssetResult>() {
                @Override
                public void onResult(DataApi.GetFdForAssetResult getFdForAssetResult) {
                    if (!getFdForAssetResult.getStatus().isSuccess()){
                        Log.d(TAG, "Failed to load sequence from asset");
                    }
                    else{
                        Log.d(TAG, "Loaded inputstream from asset");
                        InputStream assetInputStream = getFdForAssetResult.getInputStream();

                        // The stream is parked in playerData so that loadPlayerData can choose the
                        // asset source over the string lists.
                        playerData.put("sequence-asset-inputstream", assetInputStream);

                        loadPlayerData();
                    }
                }
            });
        }

    }
    /**
     * finish loading stories
     */
    public void loadPlayerData(){


        if (playerData.get("sequence-asset-inputstream") instanceof InputStream){
            Log.d(TAG, "Loading sequence asset");
            mSequence = new ArrayList<LifeLineNotification>();
            Gson gson = new Gson();

            InputStream assetInputStream = (InputStream)playerData.get("sequence-asset-inputstream");

            try {
                DataInputStream dataInputStream = new DataInputStream(assetInputStream);

                // The asset is a series of length-prefixed modified UTF-8 strings, as written by
                // DataOutputStream.writeUTF. Each string is one JSON notification. Reading stops
                // when available() reports no more bytes.
                while(dataInputStream.available() > 0){

                    String currentPartAString = dataInputStream.readUTF();

                    LifeLineNotification notification = gson.fromJson(currentPartAString, LifeLineNotification.class);
                    mSequence.add(notification);

                }


            } catch (IOException e) {
                // Notifications read before the exception stay in mSequence.
                Log.d(TAG, "Unable to convert input stream to byte array");
            } finally {
                try {
                    // The stream is closed here whether or not reading succeeded.
                    assetInputStream.close();
                } catch (IOException e) {
                }
            }

            // "sequence" ends up pointing at the same list object as mSequence.
            playerData.remove("sequence");
            playerData.put("sequence", mSequence);
        }
        else if (playerData.get("sequence-part1A") instanceof List){
            mSequence = new ArrayList<LifeLineNotification>();

            playerData.put("sequence", new ArrayList<LifeLineNotification>());

            List<String> currentPartA = (List<String>) playerData.get("sequence-part1A");

            Gson gson = new Gson();

            for (String currentNotificationString : currentPartA) {
                LifeLineNotification notification = gson.fromJson(currentNotificationString, LifeLineNotification.class);
                mSequence.add(notification);

            }

            if (playerData.get("sequence-part2A") instanceof List){

                currentPartA = (List<String>) playerData.get("sequence-part2A");

                for (String currentNotificationString : currentPartA) {
                    LifeLineNotification notification = gson.fromJson(currentNotificationString, LifeLineNotification.class);
                    mSequence.add(notification);

                }
            }

            if (playerData.get("sequence-part3A") instanceof List){

                currentPartA = (List<String>) playerData.get("sequence-part3A");

                for (String currentNotificationString : currentPartA) {
                    LifeLineNotification notification = gson.fromJson(currentNotificationString, LifeLineNotification.class);
                    mSequence.add(notification);

                }

            }



            playerData.remove("sequence");
            playerData.put("sequence", mSequence);
        }
        else{
            // With neither source present, the story is empty and update shows nothing.
            mSequence = new ArrayList<LifeLineNotification>();
            playerData.remove("sequence");
            playerData.put("sequence", mSequence);

        }

        // Flags that are missing or empty strings get defaults. For example, "sound" stored as ""
        // becomes true. Values of any other type are kept as they are, while updateHUD,
        // buttonClicked and getRewindEnabled cast "fastforward" and "resetEnabled" to Boolean.
        if(playerData.get("fastforward") == null || "".equals(playerData.get("fastforward"))){
            playerData.put("fastforward", false);
        }
        if(playerData.get("fastForwardEnabled") == null || "".equals(playerData.get("fastForwardEnabled"))){
            playerData.put("fastForwardEnabled", false);
        }
        if(playerData.get("resetEnabled") == null || "".equals(playerData.get("resetEnabled"))){
            playerData.put("resetEnabled", false);
        }
        if(playerData.get("sound") == null || "".equals(playerData.get("sound"))){
            playerData.put("sound", true);
        }
        if(playerData.get("music") == null || "".equals(playerData.get("music"))){
            playerData.put("music", true);
        }
        if(playerData.get("inboxStyleNotifications") == null || "".equals(playerData.get("inboxStyleNotifications"))){
            playerData.put("inboxStyleNotifications", true);
        }

        //Determine language and load appropriate file:

        if (mSequence.size() > 0) {
            // The opening notification's alert text identifies the story language. If it matches
            // the current StoryData wording, nothing is reloaded; a known opening phrase loads
            // that language's file; any other text leaves StoryData unchanged.
            LifeLineNotification firstNotification = mSequence.get(0);

            if (firstNotification.alertBody.equalsIgnoreCase(StoryData.getInstance(this).lookUpWord("story_incoming_communication"))) {
                //do nothing
            } else if (firstNotification.alertBody.equalsIgnoreCase("[incoming communication]")) {
                StoryData.getInstance(this).loadFromFile("en");
            } else if (firstNotification.alertBody.equalsIgnoreCase("[Eingehende Kommunikation]")) {
                StoryData.getInstance(this).loadFromFile("de");
            } else if (firstNotification.alertBody.equalsIgnoreCase("[communication entrante]")) {
                StoryData.getInstance(this).loadFromFile("fr");
            } else if (firstNotification.alertBody.equalsIgnoreCase("[着信中]")) {
                StoryData.getInstance(this).loadFromFile("ja");
            } else if (firstNotification.alertBody.equalsIgnoreCase("[Входящее сообщение]")) {
                StoryData.getInstance(this).loadFromFile("ru");
            } else if (firstNotification.alertBody.equalsIgnoreCase("[通讯正在接入]")) {
                StoryData.getInstance(this).loadFromFile("cn");
            } else if (firstNotification.alertBody.equalsIgnoreCase("[Mensaje entrante]")) {
                StoryData.getInstance(this).loadFromFile("es");
            } else if (firstNotification.alertBody.equalsIgnoreCase("[통신 수신 중]")) {
                StoryData.getInstance(this).loadFromFile("ko");
            }


        }

        // Runs after the sequence and defaults are in place, because getCurrentSequence reads
        // mSequence.
        update();

    }

    /**
     * Shows the visible slice and decides how to scroll. It stays put when the count is unchanged
     * and the adapter reports no spinner at position size, or when the user has scrolled above the
     * old last row. A shrinking list counts as a reset and jumps. For example, with 10 rows before
     * and 12 now, and row 9 fully visible, it smooth-scrolls one row; with row 5 the last fully
     * visible, it stays put; going from 12 to 3 rows jumps to the top and then to the end
     * position.
     */
    public void update(){

        int previousCount = mAdapter.mNotifications.size();

        List<LifeLineNotification> currentSequence = getCurrentSequence();

        int currentSequenceSize = currentSequence.size();

        boolean scroll = false;
        boolean smoothScroll = true;

        // An unchanged count without a spinner means nothing new arrived, so the list does not
        // move.
        if (previousCount == currentSequenceSize &&
                (mAdapter.getItemViewType(mAdapter.mNotifications.size()) != mAdapter.SPINNER_TYPE)) {
            scroll = false;
        }
        else{
            scroll = true;
        }

        // The last fully visible row lying above the old last row means the user is reading
        // history. A new arrival then must not pull them down.
        if (mLinearLayoutManager.findLastCompletelyVisibleItemPosition() < previousCount - 1){
            if (previousCount != 0){
                scroll = false;
            }
        }

        if (previousCount > currentSequence.size()){
            //sequence reset
            scroll = true;
            smoothScroll = false;
            mListView.scrollToPosition(0);

        }

        mAdapter.mNotifications = currentSequence;

        // On the first fill there is nothing to animate from, so the list jumps to the end
        // instead.
        if (previousCount == 0){
            smoothScroll = false;
        }

        mAdapter.notifyDataSetChanged();

        if (scroll){
            if (smoothScroll){
                // Moves 100 pixels down, the assumed height of one row.
                mListView.smoothScrollBy(0, 100 /*size of row*/);
            }
            else{
                // The target comes from the adapter's endScrollPosition.
                mListView.scrollToPosition(mAdapter.endScrollPosition());
            }

        }

    }

    /**
     * Walks mSequence in order, keeping notifications already due, and stops at the first future
     * one. If that one is under 15000 ms away, a "SPINNER" placeholder stands in for it. For
     * example, with now at 1,000,000 and fire times 990,000 and 1,010,000, the result is the first
     * notification plus a spinner, and an update is posted in 10,500 ms. A fire time of 1,060,000
     * gives no spinner and an update in 60,500 ms. Entries after the first future one stay hidden
     * even if their time has passed.
     */
    public List<LifeLineNotification> getCurrentSequence(){
        long fireTime = 0;
        List<LifeLineNotification> pSequence = new ArrayList<LifeLineNotification>();
        List<LifeLineNotification> sequence = mSequence;
        long timeInMillisNow = System.currentTimeMillis();

        for (LifeLineNotification currentNotification : sequence) {

            long timeInMillis = currentNotification.firetime;
            fireTime = timeInMillis - timeInMillisNow;
            if (timeInMillis < timeInMillisNow) {
                pSequence.add(currentNotification);
                // nothing pending yet; only a future notification schedules an update
                fireTime = 0;
                continue;
            }
            else{

                if (fireTime < 15000){

                    currentNotification = new LifeLineNotification("SPINNER",0.0);
                    pSequence.add(currentNotification);
                }

                break;
            }

        }

        if (fireTime != 0){
            // The Handler binds to the calling thread's Looper, so this expects the UI thread,
            // which the update paths use. Each call posts its own delayed update.
            Handler handler = new Handler();

            handler.postDelayed(new Runnable() {
                public void run() {
                    update();
                }
            }, fireTime + 500);
        }
        return pSequence;
    }

    /**
     * Sets the fast-mode icon and label to the opposite of the current "fastforward" value, so the
     * button offers the switch. It then relabels rewind. The text views are found through the
     * activity, because the stub's inflated layout is part of its hierarchy.
     */
    public void updateHUD(){
        if((Boolean) playerData.get("fastforward")){

            mMenuFastModeButton.setImageResource(R.drawable.icon_slow);
            TextView speedText = (TextView) findViewById(R.id.menu_fast_text);
            speedText.setText(StoryData.getInstance(this).lookUpWord("hud_turn_fast_mode_off"));

        }
        else{
            mMenuFastModeButton.setImageResource(R.drawable.icon_fast);
            TextView speedText = (TextView) findViewById(R.id.menu_fast_text);
            speedText.setText(StoryData.getInstance(this).lookUpWord("hud_turn_fast_mode_on"));
        }

        TextView rewindText = (TextView) findViewById(R.id.menu_rewind_text);
        rewindText.setText(StoryData.getInstance(this).lookUpWord("hud_rewind_story"));


    }

    /**
     * Opens the menu only when "resetEnabled" is true; otherwise it does nothing. The HUD is
     * refreshed first so the labels match the current state.
     */
    public void showMenu() {
        if (MainActivity.getInstance().getRewindEnabled()){
            updateHUD();
            showView(mMenu);
        }



    }

    public void hideMenu() {
        hideView(mMenu);
    }

    public void showPopup() {
        showView(mConfirmPopup);
    }

    public void hidePopup() {
        hideView(mConfirmPopup);
    }

    /**
     * Starts fully transparent and animates the view's alpha property up to 1.
     */
    public void showView(View pView){
        pView.setVisibility(View.VISIBLE);
        pView.setAlpha(0);
        pView.animate().alpha(1);

    }

    /**
     * Plays a 500 ms fade-out animation and sets the view GONE when it ends. The alpha property is
     * reset to 1 first, so a view shown by showView starts the fade from full opacity.
     */
    public void hideView(final View viewToAnimate){

        viewToAnimate.setAlpha(1);

        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(500);


        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                viewToAnimate.setVisibility(View.GONE);

            }

        });

        viewToAnimate.startAnimation(animation);
    }

    /**
     * Turning fast mode off is sent straight away and the menu closes. Turning it on first asks
     * for confirmation. The rewind button always asks.
     */
    public void buttonClicked(ImageButton button){
        if (button == mMenuFastModeButton){
            if((Boolean) playerData.get("fastforward")){

                MainActivity.getInstance().sendMessageToHandheld("/setFast/false");
                hideMenu();

            }
            else{
                showFastConfirmation();
            }
        }
        else if (button == mMenuRewindButton) {
            showRewindConfirmation();
        }

    }

    /**
     * Builds a vertical popup whose options depend on daysPlayed: the start of the story always,
     * dawn of day two from day 2, and dawn of day three from day 3. A button's tag value v is sent
     * as "/resetToDay/" + (v + 1); for example, the day-two button with tag 1 sends
     * "/resetToDay/2".
     */
    public void showRewindConfirmation(){

        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        hashMap.put("text", StoryData.getInstance(this).lookUpWord("dialog_rewind_confirmation"));
        hashMap.put("vertical", true);

        int daysPlayed = daysPlayed();

        hashMap.put("button0", StoryData.getInstance(this).lookUpWord("dialog_rewind_start_of_story"));

        if (daysPlayed > 1) {
            hashMap.put("button1", StoryData.getInstance(this).lookUpWord("dialog_rewind_dawn_day2"));
        }

        if (daysPlayed > 2) {
            hashMap.put("button2", StoryData.getInstance(this).lookUpWord("dialog_rewind_dawn_day3"));
        }


        hashMap.put("callback", new Callback() {
            @Override
            public void callback(int value) {
                Log.d("Lifeline", "callback: " + value);
                MainActivity.getInstance().sendMessageToHandheld("/resetToDay/" + (value+1));
                hideMenu();
            }
        });

       showMessage(hashMap);

    }

    /**
     * Uses the two-button layout, so the left button reports 0 and the right reports 1. Only the
     * right one sends "/resetToIndex/" with the captured index.
     */
    public void showRewindConfirmation(final int index){

        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        hashMap.put("text", StoryData.getInstance(this).lookUpWord("dialog_rewind_time"));
        hashMap.put("callback", new Callback() {
            @Override
            public void callback(int value) {
                if (value == 1){
                    MainActivity.getInstance().sendMessageToHandheld("/resetToIndex/" + index);
                }
            }
        });

        showMessage(hashMap);

    }

    /**
     * The right button (value 1) sends "/setFast/true" and closes the menu. The left button only
     * closes the popup.
     */
    public void showFastConfirmation(){
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("text", StoryData.getInstance(this).lookUpWord("dialog_fast_confirmation"));
        hashMap.put("callback", new Callback() {
            @Override
            public void callback(int value) {
                if (value == 1){
                    MainActivity.getInstance().sendMessageToHandheld("/setFast/true");
                    hideMenu();
                }
            }
        });

        showMessage(hashMap);
    }

    /**
     * Tells the handheld to enable both fast mode and rewind, then shows a single vertical button.
     * "skipHide" keeps the popup open after the tap, and one second later showRewindConfirmation
     * refills the same popup with the rewind choices.
     */
    public void showGameOver(){

        getInstance().sendMessageToHandheld("/setFastEnabled/true");
        getInstance().sendMessageToHandheld("/setRewindEnabled/true");

        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        hashMap.put("text",  StoryData.getInstance(this).lookUpWord("dialog_game_over"));
        hashMap.put("vertical", true);
        hashMap.put("button0", StoryData.getInstance(this).lookUpWord("dialog_rewind_story"));
        hashMap.put("skipHide", true);
        hashMap.put("callback", new Callback() {
            @Override
            public void callback(int value) {
                if (value == 0){
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showRewindConfirmation();
                        }
                    }, 1000);

                }
            }
        });

        showMessage(hashMap);
    }


    /**
     * Receives the Integer tag of the tapped popup button: 0 to 2 in the vertical layout, and 0 or
     * 1 in the horizontal one.
     */
    public interface Callback {
        void callback(int i);
    }



    /**
     * Fills the one shared popup from the map. Keys are "text", "callback", "skipHide",
     * "noButtons", "vertical" and "button0" to "button2". Each call overwrites the texts and
     * listeners of the previous popup. Clicks report the button's tag to the callback, refresh the
     * HUD, then hide the popup unless "skipHide" is true.
     */
    public void showMessage(HashMap<String, Object> hashMap){



        final ScrollView parent = mConfirmPopup;

        // The popup view is reused, so it starts again from the top.
        parent.scrollTo(0,0);

        final Callback callBack = (Callback) hashMap.get("callback");


        boolean skipHide = false;
        if (hashMap.get("skipHide") != null) {
            skipHide = (Boolean) hashMap.get("skipHide");
        }

        final boolean pSkipHide = skipHide;

        OnClickListener onClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (callBack != null) {
                    // The tag set on each button below is an autoboxed Integer, which is unboxed
                    // here.
                    callBack.callback((Integer) v.getTag());
                    updateHUD();
                }

                if (!pSkipHide) {
                    hidePopup();
                }

            }
        };

        TextView popupLabel = (TextView) parent.findViewById(R.id.popup_label);

        if (hashMap.get("text") != null) {
            popupLabel.setText((String)hashMap.get("text"));
        }

        SurfaceView closeButton = (SurfaceView) parent.findViewById(R.id.popup_surface_close_button);
        // The close surface hides the popup without calling the callback.
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePopup();
            }
        });

        // Hides all five buttons, leaving only the text and the close surface.
        if (hashMap.get("noButtons") != null && (Boolean) hashMap.get("noButtons") == true){
            parent.findViewById(R.id.popup_button_left).setVisibility(View.GONE);
            parent.findViewById(R.id.popup_button_right).setVisibility(View.GONE);
            parent.findViewById(R.id.popup_button_top).setVisibility(View.GONE);
            parent.findViewById(R.id.popup_button_mid).setVisibility(View.GONE);
            parent.findViewById(R.id.popup_button_bottom).setVisibility(View.GONE);
        }
        else{
            // Vertical mode maps "button0" to "button2" onto the top, middle and bottom buttons
            // with tags 0 to 2, hiding any button whose key is missing.
            if (hashMap.get("vertical") != null && (Boolean) hashMap.get("vertical") == true){

                parent.findViewById(R.id.popup_button_left).setVisibility(View.GONE);
                parent.findViewById(R.id.popup_button_right).setVisibility(View.GONE);

                if (hashMap.get("button0") != null){
                    parent.findViewById(R.id.popup_button_top).setVisibility(View.VISIBLE);
                    ((Button)(parent.findViewById(R.id.popup_button_top))).setText((String)hashMap.get("button0"));
                    parent.findViewById(R.id.popup_button_top).setTag(0);

                    parent.findViewById(R.id.popup_button_top).setOnClickListener(onClickListener);

                }
                else{
                    parent.findViewById(R.id.popup_button_top).setVisibility(View.GONE);
                }
                if (hashMap.get("button1") != null){
                    parent.findViewById(R.id.popup_button_mid).setVisibility(View.VISIBLE);
                    ((Button)(parent.findViewById(R.id.popup_button_mid))).setText((String)hashMap.get("button1"));
                    parent.findViewById(R.id.popup_button_mid).setTag(1);

                    parent.findViewById(R.id.popup_button_mid).setOnClickListener(onClickListener);

                }
                else{
                    parent.findViewById(R.id.popup_button_mid).setVisibility(View.GONE);
                }
                if (hashMap.get("button2") != null){
                    parent.findViewById(R.id.popup_button_bottom).setVisibility(View.VISIBLE);
                    ((Button)(parent.findViewById(R.id.popup_button_bottom))).setText((String)hashMap.get("button2"));
                    parent.findViewById(R.id.popup_button_bottom).setTag(2);

                    parent.findViewById(R.id.popup_button_bottom).setOnClickListener(onClickListener);

                }
                else{
                    parent.findViewById(R.id.popup_button_bottom).setVisibility(View.GONE);
                }

            }
            else{
                // Horizontal mode always shows left (tag 0) and right (tag 1). A missing "button0"
                // or "button1" falls back to the localized no or yes text.
                parent.findViewById(R.id.popup_button_top).setVisibility(View.GONE);
                parent.findViewById(R.id.popup_button_mid).setVisibility(View.GONE);
                parent.findViewById(R.id.popup_button_bottom).setVisibility(View.GONE);

                parent.findViewById(R.id.popup_button_left).setVisibility(View.VISIBLE);
                parent.findViewById(R.id.popup_button_right).setVisibility(View.VISIBLE);
                Button leftButton = (Button)(parent.findViewById(R.id.popup_button_left));
                // The left button is marked selected.
                leftButton.setSelected(true);

                if (hashMap.get("button0") != null){
                    leftButton.setText((String)hashMap.get("button0"));
                }
                else{
                    leftButton.setText(StoryData.getInstance(this).lookUpWord("dialog_no"));
                }


                parent.findViewById(R.id.popup_button_left).setTag(0);

                parent.findViewById(R.id.popup_button_left).setOnClickListener(onClickListener);

                if (hashMap.get("button1") != null) {
                    Button rightButton = (Button) (parent.findViewById(R.id.popup_button_right));
                    rightButton.setText((String) hashMap.get("button1"));
                }
                else{
                    Button rightButton = (Button)(parent.findViewById(R.id.popup_button_right));
                    rightButton.setText(StoryData.getInstance(this).lookUpWord("dialog_yes"));
                }

                parent.findViewById(R.id.popup_button_right).setTag(1);

                parent.findViewById(R.id.popup_button_right).setOnClickListener(onClickListener);
            }
        }




        // Shown last, after the buttons and listeners are set.
        showPopup();
    }

    /**
     * Unboxes "resetEnabled", so it needs playerData to have been loaded and defaulted by
     * loadPlayerData.
     */
    public boolean getRewindEnabled(){
        return (Boolean)playerData.get("resetEnabled");
    }

    /**
     * Day three is checked first, so reaching it returns 3 whether or not day two was detected.
     * Without either waypoint it returns 1.
     */
    public int daysPlayed(){

        if (indexOfWayPoint("dawnofdaythree") != -1){
            return 3;
        }
        else if (indexOfWayPoint("dawnofdaytwo") != -1){
            return 2;
        }
        else{
            return 1;
        }
    }


    /**
     * Returns the index of the first due notification that carries the waypoint, compared
     * case-insensitively. For the two dawn waypoints, a due notification with the matching English
     * alert text also counts; it is then tagged with the waypoint so later lookups match directly.
     * For example, with "dawnofdaytwo" and that text at index 40, index 40 is returned and tagged.
     * It returns -1 when nothing matches.
     */
    public int indexOfWayPoint(String waypoint){
        List<LifeLineNotification> pSequence = mSequence;

        for (int i = 0; i < mSequence.size(); i++){

            // Future notifications are skipped, but the scan goes on past them, unlike
            // getCurrentSequence.
            if (pSequence.get(i).firetime <= System.currentTimeMillis()){
                if (pSequence.get(i).waypoint != null && pSequence.get(i).waypoint.equalsIgnoreCase(waypoint)){
                    //the correct waypoint
                    return i;
                }
                else if (waypoint.equals("dawnofdaytwo") && pSequence.get(i).alertBody.equals("Hey! Check it out! I'm not dead!")){
                    pSequence.get(i).waypoint = waypoint;
                    return i;
                }
                else if (waypoint.equals("dawnofdaythree") && pSequence.get(i).alertBody.equals("Morning, which means it's time to rise and shine. So I'm rising. And I'm definitely shining.")){
                    pSequence.get(i).waypoint = waypoint;
                    return i;
                }

            }

        }

        return -1;

    }

    private static final String DIALOG_ERROR = "dialog_error";
    /**
     * Request code for startResolutionForResult in onConnectionFailed. onActivityResult passes it
     * on to the superclass.
     */
    private static final int REQUEST_RESOLVE_ERROR = 1001;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // request code 0 belongs to the Google Play services error dialog shown in onResume
        if (requestCode != 0) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // Cancelling the Play services error dialog closes the activity. Other results leave it
        // running, and onResume checks again.
        if (resultCode == RESULT_CANCELED) {
            finish();
        }
    }
}
