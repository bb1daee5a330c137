/*
 * Routes ad lifecycle events to the receiver that the running platform uses. On native, events go
 * to AdListener lists keyed by zone id, with a global list for a null zone, and to one
 * AdViewListener per placement id. On other platforms, events go to static receivers as small
 * payload objects. Every notify method and clearListeners posts a Runnable to the main-looper
 * Handler, so delivery runs later on the main thread in post order, and PlatformDetector is read
 * when the Runnable runs. addListener and addViewListener run straight away on the caller's
 * thread.
 */
package ir.tapsell.sdk.callback;

import android.os.Handler;
import android.os.Looper;

import ir.tapsell.sdk.AdEventBus;
import ir.tapsell.sdk.AdEventDispatcher;
import ir.tapsell.sdk.AdEventForwarder;
import ir.tapsell.sdk.AdEventNotifier;
import ir.tapsell.sdk.AdEventRouter;
import ir.tapsell.sdk.AdListener;
import ir.tapsell.sdk.AdShower;
import ir.tapsell.sdk.AdViewListener;
import ir.tapsell.sdk.TapsellAd;
import ir.tapsell.sdk.TapsellExtraPlatforms;
import ir.tapsell.sdk.TapsellUnity;
import ir.tapsell.sdk.log.CrashReporter;
import ir.tapsell.sdk.report.PlatformDetector;
import ir.tapsell.sdk.report.AdEvents.AdIdEvent;
import ir.tapsell.sdk.report.AdEvents.ErrorEvent;
import ir.tapsell.sdk.report.AdEvents.RewardEvent;
import ir.tapsell.sdk.report.message.AdIdMessage;
import ir.tapsell.sdk.report.message.ErrorMessage;
import ir.tapsell.sdk.report.message.RewardMessage;
import ir.tapsell.sdk.report.AdPayloads.AdIdPayload;
import ir.tapsell.sdk.report.AdPayloads.ErrorPayload;
import ir.tapsell.sdk.report.AdPayloads.RewardPayload;
import ir.tapsell.sdk.report.AdPayloads.ZoneIdPayload;
import ir.tapsell.sdk.report.AdReports.AdIdReport;
import ir.tapsell.sdk.report.AdReports.ErrorReport;
import ir.tapsell.sdk.report.AdReports.RewardReport;
import ir.tapsell.sdk.report.AdResults.AdIdResult;
import ir.tapsell.sdk.report.AdResults.ErrorResult;
import ir.tapsell.sdk.report.AdResults.RewardResult;
import ir.tapsell.sdk.report.AdStatuses.AdIdStatus;
import ir.tapsell.sdk.report.AdStatuses.ErrorStatus;
import ir.tapsell.sdk.report.AdStatuses.RewardStatus;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

/**
 * Dispatches ad events to registered listeners and external reporters.
 * Singleton; all callbacks run on the main thread.
 */
public final class AdCallbackDispatcher {
    /**
     * Bound to the main looper at class load, so it can be built from any thread. Runnables posted
     * here run one at a time in the order they were posted.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The single permit makes this semaphore act as the mutex for getInstance; the release further
     * down hands the permit back.
     */
    private static final Semaphore lock = new Semaphore(1);

    /**
     * Volatile, so a thread that passes the unlocked null check sees a fully constructed instance.
     */
    private static volatile AdCallbackDispatcher instance;

    /**
     * The first null check skips the semaphore after creation. If acquire is interrupted, the
     * exception is reported and the permit is still taken before creation goes ahead.
     */
    public static AdCallbackDispatcher getInstance() {
        if (instance == null) {
            try {
                lock.acquire();
            } catch (Throwable e) {
                CrashReporter.report(e);
                // Blocks until the permit is really held. Without it, the later release would add
                // a second permit, and two threads could then enter creation together.
                lock.acquireUninterruptibly();
            }
            // Two threads that both saw null above queue on the semaphore. The second one finds
            // the instance already set here and does not create another.
            if (instance == null) {
                instance = new AdCallbackDispatcher();
            }
            lock.release();
        }
        return instance;
    }

    /**
     * Maps zone id to a listener list made by createListenerList. WeakHashMap holds its keys
     * weakly, so an entry lasts only while its key string is strongly reachable somewhere else.
     * Each list holds at most one listener, because addListener clears the list before adding.
     */
    private final Map<String, List<AdListener>> zoneListeners = Collections.synchronizedMap(new WeakHashMap<String, List<AdListener>>());
    /**
     * This list holds the listener used when no zone id is given. Its iterators read a snapshot,
     * so a registration from another thread never breaks a loop on the main thread.
     */
    private final List<AdListener> globalListeners = createListenerList();
    /**
     * Maps placement id to one view listener. A later put for the same id replaces the earlier
     * listener.
     */
    private final Map<String, AdViewListener> zoneViewListeners = Collections.synchronizedMap(new WeakHashMap<String, AdViewListener>());

    /**
     * Every listener list comes from here. A CopyOnWriteArrayList iterator never throws
     * ConcurrentModificationException, even when addListener changes the list from another thread.
     */
    private List<AdListener> createListenerList() {
        return new CopyOnWriteArrayList<AdListener>();
    }

    /**
     * On native, the ad goes to AdShower and not to any AdListener. On every other platform, the
     * cached ad is removed first, and then the receiver gets the zone id, ad id, completion flag
     * and rewarded flag.
     */
    public void notifyAdShowFinished(final TapsellAd ad, final boolean completed) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A null ad is dropped before the platform is checked, so no receiver hears of
                // this event.
                if (ad == null) return;
                // The first platform check that is true wins, so each event reaches at most one
                // receiver. If no check is true, the event is dropped.
                if (PlatformDetector.isNative()) {
                    AdShower.onAdShowFinished(ad, completed);
                } else if (PlatformDetector.isUnity()) {
                    // Undoes the cacheAd call made in notifyAdAvailable, before the receiver hears
                    // that the show finished.
                    TapsellExtraPlatforms.removeCachedAd(ad);
                    TapsellUnity.onAdShowFinished(new RewardPayload(ad.getZoneId(), ad.getId(), completed, ad.isRewardedAd()));
                } else if (PlatformDetector.usesEventBus()) {
                    TapsellExtraPlatforms.removeCachedAd(ad);
                    AdEventBus.onAdShowFinished(new RewardStatus(ad.getZoneId(), ad.getId(), completed, ad.isRewardedAd()));
                } else if (PlatformDetector.usesEventForwarder()) {
                    TapsellExtraPlatforms.removeCachedAd(ad);
                    AdEventForwarder.onAdShowFinished(new RewardMessage(ad.getZoneId(), ad.getId(), completed, ad.isRewardedAd()));
                } else if (PlatformDetector.usesEventDispatcher()) {
                    TapsellExtraPlatforms.removeCachedAd(ad);
                    AdEventDispatcher.onAdShowFinished(new RewardResult(ad.getZoneId(), ad.getId(), completed, ad.isRewardedAd()));
                } else if (PlatformDetector.usesEventNotifier()) {
                    TapsellExtraPlatforms.removeCachedAd(ad);
                    AdEventNotifier.onAdShowFinished(new RewardReport(ad.getZoneId(), ad.getId(), completed, ad.isRewardedAd()));
                } else if (PlatformDetector.usesEventRouter()) {
                    TapsellExtraPlatforms.removeCachedAd(ad);
                    AdEventRouter.onAdShowFinished(new RewardEvent(ad.getZoneId(), ad.getId(), completed, ad.isRewardedAd()));
                }
            }
        });
    }

    /**
     * Only native holds listeners here. A null zone empties the global list; any other zone loses
     * its whole entry. The work is posted, so a call to addListener made right after this call
     * runs first and is then wiped out when the queued clear runs.
     */
    public void clearListeners(final String zoneId) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (PlatformDetector.isNative()) {
                    if (zoneId == null) {
                        globalListeners.clear();
                    } else {
                        zoneListeners.remove(zoneId);
                    }
                } else if (PlatformDetector.isUnity()) {
                } else if (PlatformDetector.usesEventBus()) {
                } else if (PlatformDetector.usesEventForwarder()) {
                } else if (PlatformDetector.usesEventDispatcher()) {
                } else if (PlatformDetector.usesEventNotifier()) {
                } else if (PlatformDetector.usesEventRouter()) {
                }
            }
        });
    }

    /**
     * The listeners are called but kept, so a later terminal event for the same zone still reaches
     * them. On the other platforms, the ad is cached so that notifyAdShowFinished can remove it
     * later.
     */
    public void notifyAdAvailable(final String zoneId, final TapsellAd ad) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (PlatformDetector.isNative()) {
                    if (zoneId == null) {
                        if (globalListeners != null) {
                            for (AdListener listener : globalListeners) {
                                if (listener != null) listener.onAdAvailable(ad);
                            }
                        }
                    } else if (zoneListeners != null && zoneListeners.containsKey(zoneId)) {
                        // Runs only when the zone was registered. An unknown zone id calls nobody.
                        for (AdListener listener : zoneListeners.get(zoneId)) {
                            if (listener != null) listener.onAdAvailable(ad);
                        }
                    }
                } else if (PlatformDetector.isUnity()) {
                    TapsellExtraPlatforms.cacheAd(ad);
                    // Only the zone id and ad id cross to the receiver; the ad object itself stays
                    // in the cache.
                    TapsellUnity.onAdAvailable(new AdIdPayload(zoneId, ad.getId()));
                } else if (PlatformDetector.usesEventBus()) {
                    TapsellExtraPlatforms.cacheAd(ad);
                    AdEventBus.onAdAvailable(new AdIdStatus(zoneId, ad.getId()));
                } else if (PlatformDetector.usesEventForwarder()) {
                    TapsellExtraPlatforms.cacheAd(ad);
                    AdEventForwarder.onAdAvailable(new AdIdMessage(zoneId, ad.getId()));
                } else if (PlatformDetector.usesEventDispatcher()) {
                    TapsellExtraPlatforms.cacheAd(ad);
                    AdEventDispatcher.onAdAvailable(new AdIdResult(zoneId, ad.getId()));
                } else if (PlatformDetector.usesEventNotifier()) {
                    TapsellExtraPlatforms.cacheAd(ad);
                    AdEventNotifier.onAdAvailable(new AdIdReport(zoneId, ad.getId()));
                } else if (PlatformDetector.usesEventRouter()) {
                    TapsellExtraPlatforms.cacheAd(ad);
                    AdEventRouter.onAdAvailable(new AdIdEvent(zoneId, ad.getId()));
                }
            }
        });
    }

    /**
     * Registration replaces rather than appends, so each zone, and the null zone, holds at most
     * one listener. The existing list is reused; a loop already running on it keeps its snapshot.
     */
    public void addListener(String zoneId, AdListener listener) {
        // A null zone uses the global list, which is kept apart from the map.
        if (zoneId == null) {
            globalListeners.clear();
            globalListeners.add(listener);
        } else {
            // Example: addListener("z", A) creates the list [A]. Then addListener("z", B) finds
            // that same list, clears it and adds B, giving [B] in the same list object.
            List<AdListener> list = zoneListeners.get(zoneId);
            if (list != null) {
                list.clear();
            } else {
                list = createListenerList();
            }
            list.add(listener);
            // Needed for a newly created list. For a reused list it puts back the same object. A
            // null listener is stored, and the notify loops skip it.
            zoneListeners.put(zoneId, list);
        }
    }

    /**
     * A null callbacks argument is ignored, so any view listener already stored for that zone id
     * stays in place.
     */
    public void addViewListener(final String zoneId, AdViewListener callbacks) {
        if (callbacks != null)
            zoneViewListeners.put(zoneId, callbacks);
    }

    /**
     * Calls onError and then drops the zone's listeners, so one registration hears at most one
     * error. On the global path, a listener that throws is reported, the rest of the loop is
     * skipped, and the clear still runs.
     */
    public void notifyAdError(final String zoneId, final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (PlatformDetector.isNative()) {
                    if (zoneId == null) {
                        if (globalListeners != null) {
                            try {
                                for (AdListener listener : globalListeners) {
                                    if (listener != null) listener.onError(message);
                                }
                            } catch (Throwable e) {
                                CrashReporter.report(e);
                            }
                            // Runs after the try, so the global list is emptied even when a
                            // listener threw.
                            globalListeners.clear();
                        }
                    } else if (zoneListeners != null) {
                        // An unregistered zone gets a fresh empty list. The loop then does
                        // nothing, and the remove below has no effect.
                        List<AdListener> listeners = zoneListeners.containsKey(zoneId) ? zoneListeners.get(zoneId) : createListenerList();
                        for (AdListener zoneListener : listeners) {
                            if (zoneListener != null) zoneListener.onError(message);
                        }
                        zoneListeners.remove(zoneId);
                    }
                } else if (PlatformDetector.isUnity()) {
                    TapsellUnity.onError(new ErrorPayload(zoneId, message));
                } else if (PlatformDetector.usesEventBus()) {
                    AdEventBus.onError(new ErrorStatus(zoneId, message));
                } else if (PlatformDetector.usesEventForwarder()) {
                    AdEventForwarder.onError(new ErrorMessage(zoneId, message));
                } else if (PlatformDetector.usesEventDispatcher()) {
                    AdEventDispatcher.onError(new ErrorResult(zoneId, message));
                } else if (PlatformDetector.usesEventNotifier()) {
                    AdEventNotifier.onError(new ErrorReport(zoneId, message));
                } else if (PlatformDetector.usesEventRouter()) {
                    AdEventRouter.onError(new ErrorEvent(zoneId, message));
                }
            }
        });
    }

    /**
     * Same one-shot pattern as notifyAdError: listeners hear the event once and are then removed.
     * Most non-native receivers get the bare zone id, while Unity gets it wrapped in a
     * ZoneIdPayload.
     */
    public void notifyNoAdAvailable(final String zoneId) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (PlatformDetector.isNative()) {
                    if (zoneId == null) {
                        if (globalListeners != null) {
                            for (AdListener listener : globalListeners) {
                                if (listener != null) listener.onNoAdAvailable();
                            }
                            globalListeners.clear();
                        }
                    } else if (zoneListeners != null) {
                        // A missing zone maps to an empty list, so nothing is called and the
                        // remove is harmless.
                        List<AdListener> listeners = zoneListeners.containsKey(zoneId) ? zoneListeners.get(zoneId) : createListenerList();
                        for (AdListener zoneListener : listeners) {
                            if (zoneListener != null) zoneListener.onNoAdAvailable();
                        }
                        zoneListeners.remove(zoneId);
                    }
                } else if (PlatformDetector.isUnity()) {
                    TapsellUnity.onNoAdAvailable(new ZoneIdPayload(zoneId));
                } else if (PlatformDetector.usesEventBus()) {
                    AdEventBus.onNoAdAvailable(zoneId);
                } else if (PlatformDetector.usesEventForwarder()) {
                    AdEventForwarder.onNoAdAvailable(zoneId);
                } else if (PlatformDetector.usesEventDispatcher()) {
                    AdEventDispatcher.onNoAdAvailable(zoneId);
                } else if (PlatformDetector.usesEventNotifier()) {
                    AdEventNotifier.onNoAdAvailable(zoneId);
                } else if (PlatformDetector.usesEventRouter()) {
                    AdEventRouter.onNoAdAvailable(zoneId);
                }
            }
        });
    }

    /**
     * Also one-shot. Here the try wraps the per-zone loop: a listener that throws is reported, and
     * the zone entry is still removed afterwards.
     */
    public void notifyAdExpiring(final String zoneId, final TapsellAd ad) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (PlatformDetector.isNative()) {
                    if (zoneId == null) {
                        if (globalListeners != null) {
                            for (AdListener listener : globalListeners) {
                                if (listener != null) listener.onExpiring(ad);
                            }
                            globalListeners.clear();
                        }
                    } else if (zoneListeners != null) {
                        // An unregistered zone yields an empty list, so no listener runs.
                        List<AdListener> listeners = zoneListeners.containsKey(zoneId) ? zoneListeners.get(zoneId) : createListenerList();
                        try {
                            for (AdListener zoneListener : listeners) {
                                if (zoneListener != null) zoneListener.onExpiring(ad);
                            }
                        } catch (Throwable e) {
                            CrashReporter.report(e);
                        }
                        zoneListeners.remove(zoneId);
                    }
                } else if (PlatformDetector.isUnity()) {
                    // The non-native branches read the ad id, so they need a non-null ad.
                    TapsellUnity.onExpiring(new AdIdPayload(zoneId, ad.getId()));
                } else if (PlatformDetector.usesEventBus()) {
                    AdEventBus.onExpiring(new AdIdStatus(zoneId, ad.getId()));
                } else if (PlatformDetector.usesEventForwarder()) {
                    AdEventForwarder.onExpiring(new AdIdMessage(zoneId, ad.getId()));
                } else if (PlatformDetector.usesEventDispatcher()) {
                    AdEventDispatcher.onExpiring(new AdIdResult(zoneId, ad.getId()));
                } else if (PlatformDetector.usesEventNotifier()) {
                    AdEventNotifier.onExpiring(new AdIdReport(zoneId, ad.getId()));
                } else if (PlatformDetector.usesEventRouter()) {
                    AdEventRouter.onExpiring(new AdIdEvent(zoneId, ad.getId()));
                }
            }
        });
    }

    /**
     * Same one-shot flow as notifyNoAdAvailable: after the call, the global list is cleared or the
     * zone entry is removed.
     */
    public void notifyNoNetwork(final String zoneId) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (PlatformDetector.isNative()) {
                    if (zoneId == null) {
                        if (globalListeners != null) {
                            for (AdListener listener : globalListeners) {
                                if (listener != null) listener.onNoNetwork();
                            }
                            globalListeners.clear();
                        }
                    } else if (zoneListeners != null) {
                        // A missing zone gives an empty list and a no-op removal.
                        List<AdListener> listeners = zoneListeners.containsKey(zoneId) ? zoneListeners.get(zoneId) : createListenerList();
                        for (AdListener zoneListener : listeners) {
                            if (zoneListener != null) zoneListener.onNoNetwork();
                        }
                        zoneListeners.remove(zoneId);
                    }
                } else if (PlatformDetector.isUnity()) {
                    TapsellUnity.onNoNetwork(new ZoneIdPayload(zoneId));
                } else if (PlatformDetector.usesEventBus()) {
                    AdEventBus.onNoNetwork(zoneId);
                } else if (PlatformDetector.usesEventForwarder()) {
                    AdEventForwarder.onNoNetwork(zoneId);
                } else if (PlatformDetector.usesEventDispatcher()) {
                    AdEventDispatcher.onNoNetwork(zoneId);
                } else if (PlatformDetector.usesEventNotifier()) {
                    AdEventNotifier.onNoNetwork(zoneId);
                } else if (PlatformDetector.usesEventRouter()) {
                    AdEventRouter.onNoNetwork(zoneId);
                }
            }
        });
    }

    /**
     * Looks up the view listener by placement id and keeps it afterwards, so notifyAdClosed can
     * still find it. Non-native payloads take the ad's zone id first and the placement id in the
     * second slot, where the other methods put the ad id.
     */
    public void notifyAdOpened(final String placementId, final TapsellAd ad) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (PlatformDetector.isNative()) {
                    // An unregistered placement id calls nothing on native.
                    if (zoneViewListeners != null && zoneViewListeners.containsKey(placementId)) {
                        AdViewListener listener = zoneViewListeners.get(placementId);
                        if (listener != null)
                            listener.onOpened(ad);
                    }
                } else if (PlatformDetector.isUnity()) {
                    TapsellUnity.onOpened(new AdIdPayload(ad.getZoneId(), placementId));
                } else if (PlatformDetector.usesEventBus()) {
                    AdEventBus.onOpened(new AdIdStatus(ad.getZoneId(), placementId));
                } else if (PlatformDetector.usesEventForwarder()) {
                    AdEventForwarder.onOpened(new AdIdMessage(ad.getZoneId(), placementId));
                } else if (PlatformDetector.usesEventDispatcher()) {
                    AdEventDispatcher.onOpened(new AdIdResult(ad.getZoneId(), placementId));
                } else if (PlatformDetector.usesEventNotifier()) {
                    AdEventNotifier.onOpened(new AdIdReport(ad.getZoneId(), placementId));
                } else if (PlatformDetector.usesEventRouter()) {
                    AdEventRouter.onOpened(new AdIdEvent(ad.getZoneId(), placementId));
                }
            }
        });
    }

    /**
     * Calls onClosed and then removes the view listener, so each addViewListener call covers one
     * open-and-close cycle of a placement.
     */
    public void notifyAdClosed(final String placementId, final TapsellAd ad) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (PlatformDetector.isNative()) {
                    if (zoneViewListeners != null && zoneViewListeners.containsKey(placementId)) {
                        AdViewListener listener = zoneViewListeners.get(placementId);
                        if (listener != null) listener.onClosed(ad);
                        // Removed only after the call. Showing the same placement again needs a
                        // fresh addViewListener before any later open or close callback can reach
                        // it.
                        zoneViewListeners.remove(placementId);
                    }
                } else if (PlatformDetector.isUnity()) {
                    TapsellUnity.onClosed(new AdIdPayload(ad.getZoneId(), placementId));
                } else if (PlatformDetector.usesEventBus()) {
                    AdEventBus.onClosed(new AdIdStatus(ad.getZoneId(), placementId));
                } else if (PlatformDetector.usesEventForwarder()) {
                    AdEventForwarder.onClosed(new AdIdMessage(ad.getZoneId(), placementId));
                } else if (PlatformDetector.usesEventDispatcher()) {
                    AdEventDispatcher.onClosed(new AdIdResult(ad.getZoneId(), placementId));
                } else if (PlatformDetector.usesEventNotifier()) {
                    AdEventNotifier.onClosed(new AdIdReport(ad.getZoneId(), placementId));
                } else if (PlatformDetector.usesEventRouter()) {
                    AdEventRouter.onClosed(new AdIdEvent(ad.getZoneId(), placementId));
                }
            }
        });
    }
}
