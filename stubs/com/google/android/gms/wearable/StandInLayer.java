/* Stand-in for Google Play services' wearable data layer (see README): the machinery behind Wearable's APIs.
 * The phone and watch apps share one process, so they share one data-item store, and a message
 * reaches the app's listener service whose manifest intent filter matches the path. */
package com.google.android.gms.wearable;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class StandInLayer {

    /** The one other device every query finds; also the node data items and messages come from. */
    static final String NODE_ID = "stand-in-node";

    static final String MESSAGE_RECEIVED = "com.google.android.gms.wearable.MESSAGE_RECEIVED";

    private static final Object LOCK = new Object();
    /** The shared data layer: path -> latest item put under it. */
    private static final Map<String, DataItem> items = new LinkedHashMap<String, DataItem>();
    private static final List<DataApi.DataListener> dataListeners =
            new ArrayList<DataApi.DataListener>();
    /** Listener services created to receive messages, by class name. */
    private static final Map<String, WearableListenerService> services =
            new HashMap<String, WearableListenerService>();

    private StandInLayer() {
    }

    static Node node() {
        return new Node(NODE_ID, true);
    }

    static void postToMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** GoogleApiClient keeps its application context private; the stand-in reads it here. */
    static Context applicationContextOf(GoogleApiClient client) {
        if (client == null) {
            throw new IllegalArgumentException("GoogleApiClient is null");
        }
        try {
            Field field = GoogleApiClient.class.getDeclaredField("applicationContext");
            field.setAccessible(true);
            return (Context) field.get(client);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot read the client's context", e);
        }
    }

    /** A result that is already known; the callback still runs later, posted to the main thread. */
    static final class ReadyResult<R extends Result> implements PendingResult<R> {
        private final R result;

        ReadyResult(R result) {
            this.result = result;
        }

        @Override
        public void setResultCallback(final ResultCallback<? super R> callback) {
            if (callback == null) {
                return;
            }
            postToMain(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(result);
                }
            });
        }
    }

    static PendingResult<Status> success() {
        return new ReadyResult<Status>(Status.RESULT_SUCCESS);
    }

    // ---- DataApi ----

    static final class DataLayer implements DataApi {

        @Override
        public PendingResult<DataItemBuffer> getDataItems(GoogleApiClient client) {
            List<DataItem> snapshot;
            synchronized (LOCK) {
                snapshot = new ArrayList<DataItem>(items.values());
            }
            return new ReadyResult<DataItemBuffer>(new DataItemBuffer(snapshot));
        }

        @Override
        public PendingResult<DataItemResult> putDataItem(GoogleApiClient client,
                PutDataRequest request) {
            Uri uri = new Uri.Builder()
                    .scheme("wear")
                    .authority(NODE_ID)
                    .path(request.getPath())
                    .build();
            final DataItem item = new DataItem(uri, request.getDataMap());
            synchronized (LOCK) {
                items.put(request.getPath(), item);
            }
            postToMain(new Runnable() {
                @Override
                public void run() {
                    List<DataApi.DataListener> listeners;
                    synchronized (LOCK) {
                        listeners = new ArrayList<DataApi.DataListener>(dataListeners);
                    }
                    for (DataApi.DataListener listener : listeners) {
                        listener.onDataChanged(new DataEventBuffer(Collections.singletonList(
                                new DataEvent(DataEvent.TYPE_CHANGED, item))));
                    }
                }
            });
            return new ReadyResult<DataItemResult>(new DataItemResult() {
                @Override
                public DataItem getDataItem() {
                    return item;
                }

                @Override
                public Status getStatus() {
                    return Status.RESULT_SUCCESS;
                }
            });
        }

        @Override
        public PendingResult<GetFdForAssetResult> getFdForAsset(GoogleApiClient client,
                Asset asset) {
            if (asset == null) {
                throw new IllegalArgumentException("asset is null");
            }
            final byte[] bytes = asset.getBytes();
            return new ReadyResult<GetFdForAssetResult>(new GetFdForAssetResult() {
                @Override
                public InputStream getInputStream() {
                    return new ByteArrayInputStream(bytes);
                }

                @Override
                public Status getStatus() {
                    return Status.RESULT_SUCCESS;
                }
            });
        }

        @Override
        public PendingResult<Status> addListener(GoogleApiClient client, DataListener listener) {
            synchronized (LOCK) {
                if (!dataListeners.contains(listener)) {
                    dataListeners.add(listener);
                }
            }
            return success();
        }

        @Override
        public PendingResult<Status> removeListener(GoogleApiClient client,
                DataListener listener) {
            synchronized (LOCK) {
                dataListeners.remove(listener);
            }
            return success();
        }
    }

    // ---- MessageApi ----

    static final class Messages implements MessageApi {

        @Override
        public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client,
                String nodeId, final String path, final byte[] data) {
            // The node id is ignored, and the message goes to this process's own listener
            // services; the real API sends it to the given node.
            final Context context = applicationContextOf(client);
            postToMain(new Runnable() {
                @Override
                public void run() {
                    deliverMessage(context, path, data);
                }
            });
            return new ReadyResult<SendMessageResult>(new SendMessageResult() {
                @Override
                public Status getStatus() {
                    return Status.RESULT_SUCCESS;
                }
            });
        }
    }

    /** Hands the message to every listener service whose intent filter matches the path. */
    static void deliverMessage(Context context, String path, byte[] data) {
        Intent intent = new Intent(MESSAGE_RECEIVED, Uri.parse("wear://*" + path));
        for (ResolveInfo info : context.getPackageManager().queryIntentServices(intent, 0)) {
            // onMessageReceived is called directly on the main thread here; real listener services
            // receive their callbacks on a background thread.
            serviceFor(context, info.serviceInfo.name).onMessageReceived(new MessageEvent(path, data));
        }
    }

    /** The running instance of the service, created (attached and onCreate'd) when needed. */
    private static WearableListenerService serviceFor(Context context, String className) {
        synchronized (LOCK) {
            WearableListenerService service = services.get(className);
            // A cached instance is reused only for the same context, so a new application context
            // gets a fresh service; cached services are never destroyed.
            if (service != null && service.getBaseContext() == context) {
                return service;
            }
        }
        WearableListenerService service;
        try {
            Class<? extends WearableListenerService> serviceClass = Class
                    .forName(className, true, context.getClassLoader())
                    .asSubclass(WearableListenerService.class);
            service = serviceClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create listener service " + className, e);
        }
        service.attachForStandIn(context);
        synchronized (LOCK) {
            services.put(className, service);
        }
        return service;
    }

    // ---- NodeApi ----

    static final class Nodes implements NodeApi {

        @Override
        public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
            // Always this one nearby node, whatever is paired; the real call lists the nodes
            // actually connected.
            final List<Node> nodes = Collections.singletonList(node());
            return new ReadyResult<GetConnectedNodesResult>(new GetConnectedNodesResult() {
                @Override
                public List<Node> getNodes() {
                    return nodes;
                }

                @Override
                public Status getStatus() {
                    return Status.RESULT_SUCCESS;
                }
            });
        }
    }

    // ---- CapabilityApi ----

    static final class Capabilities implements CapabilityApi {

        @Override
        public PendingResult<GetCapabilityResult> getCapability(GoogleApiClient client,
                String capability, int nodeFilter) {
            // The capability name and filter are ignored, so every capability appears offered by
            // the one node; the real call returns only nodes that advertise it.
            final CapabilityInfo info = new CapabilityInfo(Collections.singleton(node()));
            return new ReadyResult<GetCapabilityResult>(new GetCapabilityResult() {
                @Override
                public CapabilityInfo getCapability() {
                    return info;
                }

                @Override
                public Status getStatus() {
                    return Status.RESULT_SUCCESS;
                }
            });
        }

        @Override
        public PendingResult<Status> addCapabilityListener(GoogleApiClient client,
                CapabilityListener listener, String capability) {
            // Capabilities never change here, so the listener is never called.
            return success();
        }
    }
}
