/*
 * Shares a referral link through Android send intents, attaching an exported GIF or a configured
 * image when one is available, and keeps a local record of each share as JSON strings in a private
 * preferences set. Each public share call only picks the Share object and posts the real work to
 * its handler, where the link is created, the share is uploaded and saved, the intent is filled
 * and the activity started. The app-specific variants narrow the chooser to activities whose
 * package names contain given substrings. getShares and removeShares work on that local store, and
 * results synced from the tracker are written back into it.
 */
package co.garlador.garlador;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

class ShareManager {
  private final SharedPreferences preferences;
  private final Handler handler;
  private final ApiClient shareTracker;
  private final ReferralStore referralStore;
  private final Recorder recorder;
  private final RecordingStore recordingStore;
  private final Context context;
  /**
   * Read on the handler when extras are added, so a later setShareMessage can still affect a share
   * that was already posted.
   */
  private String shareMessage;

  public ShareManager(final Context context,
                      ReferralStore referralStore,
                      RecordingStore recordingStore,
                      Recorder recorder,
                      ApiClient shareTracker) {
    this.context = context;
    this.referralStore = referralStore;
    this.recordingStore = recordingStore;
    this.recorder = recorder;
    this.shareTracker = shareTracker;

    preferences = context.getSharedPreferences("co.garlador.shares", Context.MODE_PRIVATE);
    shareMessage = "No way you'll beat my score";
    // All share work is posted here, so shares run one after another on this handler's looper.
    handler = Platform.newHandler("ShareThread");
  }

  public String getShareMessage() {
    return shareMessage;
  }

  public void setShareMessage(String message) {
    shareMessage = message;
  }

  public void share(@Nullable final ShareConfig config, final String referrerId) {
    // Falls back to a new Share when there is no config or the config carries none.
    final Share share = config != null && config.share != null ? config.share : new Share();
    startShare(config, share, referrerId);
  }

  // Does the actual filesystem and processor intensive work
  private void startShare(@Nullable final ShareConfig config,
                          final Share share,
                          final String referrerId) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        long startTimeNs = System.nanoTime();

        // This must come before the upload and save: it gives the share its referral code, and
        // shares without one are never stored.
        final Uri uri = createShareUri(share, referrerId);

        shareTracker.uploadShare(share);
        saveShare(share);

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        prepareIntent(intent, share, config);
        putShareExtras(intent, uri);
        Intent intentChooser = Intent.createChooser(intent, "Share GIF");
        // NEW_TASK is required to start an activity from a context that is not an Activity.
        intentChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        ShareLink event = ShareLink.create(Garlador.getSessionManager().getId(), share.getShareId());
        Garlador.processShare(event);

        context.startActivity(intentChooser);

        Logger.timing("sharingManagerShare", startTimeNs);
      }
    });
  }

  private File loadAssetFile(String assetPath) {
    AssetManager assets = context.getAssets();
    File file = null;
    try {
      file = Platform.copyToCache(assets.open(assetPath), context);
    } catch (IOException e) {
      // On failure this returns null and prepareIntent falls back to plain text.
      Logger.log("%s: %s", e.getMessage(), e.getStackTrace());
    }
    return file;

  }

  private File loadDrawableFile(final @DrawableRes int imageFile) {
    // The resulting file goes to attachFile, which exposes it through the file provider the same
    // way as the GIF.
    Uri drawableUri = Uri.parse(Platform.drawableUri(imageFile, context));

    File file = null;
    try {
      file = Platform.copyToCache(context.getContentResolver().openInputStream(drawableUri), context);
    } catch (IOException e) {
      Logger.log("%s: %s", e.getMessage(), e.getStackTrace());
    }

    return file;
  }

  private void shareToApps(@Nullable final ShareConfig config,
                           final Share share,
                           final String referrerId,
                           final List<String> packages) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        long startTimeNs = System.nanoTime();
        final Uri uri = createShareUri(share, referrerId);

        shareTracker.uploadShare(share);
        saveShare(share);

        PackageManager packageManager = context.getPackageManager();

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        prepareIntent(intent, share, config);

        // Set on the base intent before targets are cloned, so every cloned intent, including one
        // launched directly, carries the flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        putShareExtras(intent, uri);

        ShareLink event = ShareLink.create(Garlador.getSessionManager().getId(), share.getShareId());
        Garlador.processShare(event);

        List<Intent> targetIntents = resolveTargetIntents(packageManager, intent, packages);

        // null means no installed activity matched; the fallback posts a general share, which
        // creates another referral code and uploads and saves a share again.
        if (targetIntents == null) {
          share(config, referrerId);
        } else {
          // The chooser's main intent is the first target, so that target is removed below to keep
          // it out of the extra intents.
          Intent intentChooser = Intent.createChooser(targetIntents.get(0), "Share GIF");
          intentChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

          Intent firstIntent = targetIntents.remove(0);

          // E.g. three matching activities give a chooser built on the first with two extras; a
          // single match leaves an empty array and that app opens directly.
          Parcelable[] extraIntentsArray = targetIntents.toArray(new Parcelable[targetIntents.size()]);
          // If only one app option is found, bypass the chooser and open the app immediately.
          if (extraIntentsArray.length == 0) {
            context.startActivity(firstIntent);
          } else {
            intentChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntentsArray);
            context.startActivity(intentChooser);
          }
        }
      }
    });
  }

  public void shareToFacebook(@Nullable final ShareConfig config, final String referrerId) {
    final Share share = config != null && config.share != null ? config.share : new Share();
    shareToFacebook(config, share, referrerId);
  }

  public void shareToTwitter(@Nullable final ShareConfig config, final String referrerId) {
    final Share share = config != null && config.share != null ? config.share : new Share();
    shareToTwitter(config, share, referrerId);
  }

  public void shareToMessaging(@Nullable final ShareConfig config, final String referrerId) {
    final Share share = config != null && config.share != null ? config.share : new Share();
    shareToMessaging(config, share, referrerId);
  }

  public void shareToEmail(@Nullable final ShareConfig config, final String referrerId) {
    final Share share = config != null && config.share != null ? config.share : new Share();
    shareToEmail(config, share, referrerId);
  }

  private void shareToFacebook(@Nullable final ShareConfig config, final Share share, final String referrerId) {
    List<String> packages = new ArrayList<String>();
    // Entries are substrings matched anywhere in a package name, not full package names.
    packages.add("facebook.orca");
    packages.add("facebook.mlite");

    shareToApps(config, share, referrerId, packages);
  }

  private void shareToTwitter(@Nullable final ShareConfig config, final Share share, final String referrerId) {
    List<String> packages = new ArrayList<String>();
    packages.add("twitter");

    shareToApps(config, share, referrerId, packages);
  }

  private void shareToMessaging(@Nullable final ShareConfig config, final Share share, final String referrerId) {
    List<String> packages = new ArrayList<String>();
    packages.add("messaging");
    packages.add("mms");
    packages.add("sms");
    packages.add("conversations");

    shareToApps(config, share, referrerId, packages);
  }

  private void shareToEmail(@Nullable final ShareConfig config, final Share share, final String referrerId) {
    List<String> packages = new ArrayList<String>();
    packages.add("email");
    packages.add("mail");
    packages.add("gm");
    packages.add("outlook");
    packages.add("k9");

    shareToApps(config, share, referrerId, packages);
  }

  private Uri createShareUri(Share share, String referrerId) {
    // Each call takes a fresh code, advancing the persisted counter in ReferralStore.
    ReferralCode referralCode = referralStore.newReferralCode();
    share.setReferralCode(referralCode);

    return share.buildLink(referralCode, context.getResources().getString(R.string.garlador_host), referrerId);
  }

  private void putShareExtras(Intent intent, Uri uri) {
    String shareLink = uri.toString();
    String displayLink = uri.toString().replaceFirst("[a-z]+://", "");

    // Both forms put the message before the link, so receivers reading plain text or HTML show the
    // same content.
    intent.putExtra(Intent.EXTRA_TEXT, getShareMessage() + "\n" + shareLink);
    intent.putExtra(Intent.EXTRA_HTML_TEXT,
            String.format(Locale.ENGLISH, "%s<br /><a href=\"%s\">%s</a>", getShareMessage(), shareLink, displayLink));
  }

  /**
   * Lists the activities that handle intent, keeps those whose package name contains any entry of
   * ids, and returns one explicit clone of intent per kept activity, in the order the package
   * manager reported them. Returns null rather than an empty list when nothing matches, and
   * shareToApps relies on that.
   */
  List<Intent> resolveTargetIntents(PackageManager packageManager, Intent intent, List<String> ids) {

    List<ResolveInfo> resInfos = packageManager.queryIntentActivities(intent, 0);
    List<HashMap<String, String>> activities = new ArrayList<HashMap<String, String>>();

    for (ResolveInfo resolveInfo : resInfos) {

      if (resolveInfo.activityInfo == null) continue;

      boolean found = false;

      for (String id : ids) {
        if (resolveInfo.activityInfo.packageName.contains(id)) {
          found = true;
        }
      }

      if (!found) continue;

      HashMap<String, String> info = new HashMap<String, String>();
      info.put("packageName", resolveInfo.activityInfo.packageName);
      info.put("className", resolveInfo.activityInfo.name);
      activities.add(info);

    }

    List<Intent> targets = null;

    if (!activities.isEmpty()) {
      targets = new ArrayList<Intent>();

      for (HashMap<String, String> info : activities) {
        // The clone keeps action, type, extras and flags; only the target component changes.
        Intent targetIntent = (Intent) intent.clone();
        targetIntent.setPackage(info.get("packageName"));
        targetIntent.setClassName(info.get("packageName"), info.get("className"));
        targets.add(targetIntent);
      }
    }

    return targets;
  }

  private void attachRecording(File gif, Share share) {
    // Upload only happens when the store hands back a persisted copy; a null result skips it.
    File src = recordingStore.persist(gif);
    if (src != null) {
      shareTracker.uploadGif(src, share);
    }
  }

  private void prepareIntent(Intent intent, Share share, ShareConfig config) {
    boolean gifFound = false;
    boolean imageFound = false;

    // A missing config or recording id falls back to the "default" recording.
    String recordingId = config != null && config.recordingId != null ? config.recordingId : "default";
    // 0 stands for no drawable, matching the checks below.
    int imageRes = config != null ? config.drawableRes : 0;
    String imageAsset = config != null ? config.assetFile : null;

    boolean hasImage = imageRes != 0 || imageAsset != null;
    RecordingConfig recordingConfig = new RecordingConfig().id(recordingId);
    Recording recording = recorder.obtainRecording(recordingConfig);
    File gif = recordingStore.exportRecording(recording);

    // A null export means no GIF, and the configured image is tried instead.
    if (gif != null) {
      attachRecording(gif, share);
      gifFound = this.attachFile(intent, gif);
    }

    // config is non-null here because hasImage can only be true with a config; the drawable wins
    // when both it and an asset are set.
    if (!gifFound && hasImage) {
      File imageFile;

      if (config.drawableRes != 0) {
        imageFile = loadDrawableFile(config.drawableRes);
      } else {
        imageFile = loadAssetFile(config.assetFile);
      }

      if (imageFile != null) {
        imageFound = this.attachFile(intent, imageFile);
      }
    }

    // attachFile sets the MIME type when it succeeds, so text/plain is only needed when nothing
    // was attached.
    if (!gifFound && !imageFound) {
      intent.setType("text/plain");
    }
  }

  /**
   * Returns false when no file provider is declared under "<package>.garlador_file_provider". The
   * caller then falls back to another attachment or to text.
   */
  private boolean attachFile(Intent intent, File file) {
    String fileProviderAuthority = getFileProviderAuthority();
    Uri tempUri;
    try {
      tempUri = GarladorFileProvider.getUriForFile(context, fileProviderAuthority, file);
    } catch (NullPointerException ex) {
      Logger.log("Application is misconfigured, there's no file provider declared with the " +
          "expected authority '%s'. If using Unity, make sure the AndroidManifest.xml is updated " +
          "by clicking \"Save changes\" in the Garlador configuration.", fileProviderAuthority);
      Logger.captureException(ex);
      return false;
    }
    // The MIME type comes from the provider for this URI, so receivers see the real file type.
    intent.setType(context.getContentResolver().getType(tempUri));
    intent.putExtra(Intent.EXTRA_STREAM, tempUri);
    // Lets the receiving app read the content URI without holding its own permission.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    return true;
  }

  private String getFileProviderAuthority() {
    return context.getPackageName() + ".garlador_file_provider";
  }

  public void saveShare(@Nullable Share share) {
    if (share != null) {
      upsertShare(share);
    }
  }

  /**
   * Replaces the stored share with the same share id, or appends the share when none matches;
   * stored entries without a referral code are never matched.
   */
  private void upsertShare(Share share) {
    boolean matched = false;

    List<Share> shares = loadShares();
    for (int i = 0; i < shares.size(); i++) {
      if (shares.get(i).getReferralCode() != null) {
        if (shares.get(i).getShareId().equals(share.getShareId())) {
          matched = true;
          shares.set(i, share);
          break;
        }
      }
    }

    if (!matched) {
      shares.add(share);
    }

    storeShares(shares);
  }

  private List<Share> loadShares() {
    // A string set keeps no order and collapses identical JSON strings, so the list built from it
    // has no stable order.
    Set<String> storedShareSet = preferences.getStringSet("garlador-shares", Collections.<String>emptySet());
    Gson gson = new GsonBuilder().registerTypeAdapter(Share.class, new ShareDeserializer()).create();

    List<Share> shares = new ArrayList<Share>();
    for (String str : storedShareSet) {
      Share share;
      try {
        // A malformed entry is skipped rather than failing the whole load.
        share = gson.fromJson(str, Share.class);
      } catch (JsonSyntaxException e) {
        Logger.log("Local share JSON was malformed, skipping it");
        continue;
      }

      if (share != null) {
        shares.add(share);
      }
    }
    return shares;
  }

  private void storeShares(@Nullable List<Share> shares) {
    if (shares != null) {
      Gson gson = new GsonBuilder().registerTypeAdapter(Share.class, new ShareSerializer()).create();
      Set<String> shareSet = new HashSet<String>();

      for (Share share : shares) {
        // Shares without a referral code are dropped here, so saving never keeps them.
        if (share.getReferralCode() != null) {
          shareSet.add(gson.toJson(share));
        }
      }

      // putStringSet replaces the whole set, so the list passed in becomes the entire store.
      preferences
              .edit()
              .putStringSet("garlador-shares", shareSet)
              .apply();
    }
  }

  public List<Share> getShares(final Garlador.ShareCallback shareCallback, @Nullable Garlador.ShareFilter filter) {
    List<Share> shares = loadShares();
    List<Share> filteredShares = new ArrayList<Share>();

    // filter shares to retrieve
    if (filter != null) {
      for (Share share : shares) {
        if (filter.accept(share)) {
          filteredShares.add(share);
        }
      }
    } else {
      filteredShares.addAll(shares);
    }

    // With nothing left after filtering, the tracker is not asked and the callback is never
    // called; the local list is returned either way.
    if (filteredShares.size() > 0) {
      syncShares(filteredShares, shareCallback);
    }

    return filteredShares;
  }

  private void syncShares(List<Share> shares, final Garlador.ShareCallback shareCallback) {
    shareTracker.updateShares(shares, new Garlador.ShareCallback() {
      @Override
      public void shares(List<Share> shares) {
        // Updated shares are written back to the store before the caller's callback sees them.
        notifyShares(shares, shareCallback);
      }
    });
  }

  private void notifyShares(List<Share> shares, Garlador.ShareCallback shareCallback) {
    for (Share share : shares) {
      upsertShare(share);
    }

    if (shareCallback != null) {
      shareCallback.shares(shares);
    }
  }

  public void removeShares(Garlador.ShareFilter filter) {
    List<Share> shares = loadShares();
    List<Share> filteredShares = new ArrayList<Share>();

    for (Share share : shares) {
      // Keeps the shares the filter rejects, so accepted ones are removed; filter must be
      // non-null.
      if (!filter.accept(share)) {
        filteredShares.add(share);
      }
    }

    storeShares(filteredShares);
  }
}
