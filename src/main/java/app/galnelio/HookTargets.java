/*
 * Builds two fixed tables of method targets in another application and turns type descriptor
 * strings into Class objects. Each table entry comes from ProfileSpec.create and names a group
 * code, a label, a boolean flag, a dotted class name, a method name, a return descriptor and an
 * array of parameter descriptors, sometimes followed by an anchor constant. The return and
 * parameter strings use the JVM descriptor form that descriptorToClass reads, so a caller can
 * resolve them through the app's ClassLoader. No mutable state is shared: each builder call makes
 * a new list, and the only shared values are the two zero-length arrays and, inside
 * buildHintTargets, one parameter array. The methods need no particular call order.
 */
package app.galnelio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds only static members, so it is used through the class name and never needs an instance.
 */
public abstract class HookTargets {

    /**
     * Zero-length array passed as the parameter descriptor list for methods that take no
     * arguments. It has no elements to change, so one instance serves every such entry.
     */
    public static final String[] EMPTY_STRINGS = new String[0];
    /**
     * Also zero-length and interchangeable with EMPTY_STRINGS. buildHintTargets passes it in the
     * parameter descriptor position, for example for getResources and getCanDelete, which take no
     * arguments.
     */
    public static final String[] NO_ANCHORS = new String[0];

    /**
     * Returns a new read-only list of 71 entries on each call, built in source order. Groups share
     * a code such as "AD-01" or "PV-05", but they are not sorted: AD-06 comes after UI-01, and
     * AD-03 comes after AD-09. Code that reads this list by position depends on that insertion
     * order.
     */
    public static List buildTargetList() {
        // The capacity of 80 is above the 71 entries added below, so the backing array is never
        // regrown while the list is filled.
        ArrayList list = new ArrayList(80);
        // Named array used only by the first entry. Later entries build their parameter arrays
        // inline.
        String[] strArr = {"Lcom/netease/cloudmusic/module/ad/meta/AdInfo;"};
        // Argument layout traced for this entry: group "AD-01", label "LoadingAdManager#E", flag
        // true, class "com.netease.cloudmusic.module.ad.LoadingAdManager", method "E", return "Z"
        // (boolean), one parameter of the AdInfo type, then an anchor constant as an eighth
        // argument.
        list.add(ProfileSpec.create("AD-01", "LoadingAdManager#E", true, "com.netease.cloudmusic.module.ad.LoadingAdManager", "E", "Z", strArr, com.raldeto.app.dexkit.DexKitAnchors.LOADING_AD_MANAGER));
        list.add(ProfileSpec.create("AD-01", "LoadingAdManager#G", false, "com.netease.cloudmusic.module.ad.LoadingAdManager", "G", "V", new String[]{"Landroid/app/Activity;"}, com.raldeto.app.dexkit.DexKitAnchors.LOADING_AD_MANAGER));
        // The return descriptor here is an object type, "Ljava/util/ArrayList;", and the single
        // parameter "Z" is a primitive boolean. descriptorToClass resolves these two cases through
        // different branches.
        list.add(ProfileSpec.create("AD-01", "LoadingAdManager#o", true, "com.netease.cloudmusic.module.ad.LoadingAdManager", "o", "Ljava/util/ArrayList;", new String[]{"Z"}, com.raldeto.app.dexkit.DexKitAnchors.LOADING_AD_MANAGER));
        // Takes seven arguments with no anchor constant, unlike the three LoadingAdManager entries
        // above. The class and method are matched by their plain names alone.
        list.add(ProfileSpec.create("AD-01", "LoadingAdActivity#onCreate", false, "com.netease.cloudmusic.activity.LoadingAdActivity", "onCreate", "V", new String[]{"Landroid/os/Bundle;"}));
        list.add(ProfileSpec.create("AD-01", "LoadingAdFragment#onViewCreated", false, "com.netease.cloudmusic.fragment.LoadingAdFragment", "onViewCreated", "V", new String[]{"Landroid/view/View;", "Landroid/os/Bundle;"}));
        list.add(ProfileSpec.create("AD-01", "LoadingAdShakeHelper#onSensorChanged", false, "com.netease.cloudmusic.module.ad.boot.LoadingAdShakeHelper", "onSensorChanged", "V", new String[]{"Landroid/hardware/SensorEvent;"}));
        // The class name "q60.w0" is used exactly as it stands. This entry carries an anchor
        // constant of its own, and EMPTY_STRINGS marks a method with no parameters.
        list.add(ProfileSpec.create("AD-01", "q60.w0#g", false, "q60.w0", "g", "Z", EMPTY_STRINGS, com.raldeto.app.dexkit.DexKitAnchors.Q60_W0));
        list.add(ProfileSpec.create("AD-02", "LaunchDialog#showDialog", true, "com.netease.cloudmusic.ui.LaunchDialog", "showDialog", "V", new String[]{"Landroid/app/Activity;", "Lcom/netease/cloudmusic/ui/LaunchDialog$Data;"}));
        // Same class and method name as the two-argument showDialog entry above, but with a
        // three-parameter list. The "(3)" suffix keeps the two labels apart, while the parameter
        // descriptors decide which overload is meant.
        list.add(ProfileSpec.create("AD-02", "LaunchDialog#showDialog(3)", false, "com.netease.cloudmusic.ui.LaunchDialog", "showDialog", "V", new String[]{"Lcom/netease/cloudmusic/ui/LaunchDialog;", "Landroid/content/Context;", "I"}));
        list.add(ProfileSpec.create("AD-02", "LaunchDialog#showMultiModulePopUpDialog", true, "com.netease.cloudmusic.ui.LaunchDialog", "showMultiModulePopUpDialog", "V", new String[]{"Landroid/app/Activity;", "Lcom/netease/cloudmusic/ui/LaunchDialog$Data;"}));
        list.add(ProfileSpec.create("AD-02", "LaunchDialog#showSinglePicDialog", false, "com.netease.cloudmusic.ui.LaunchDialog", "showSinglePicDialog", "V", new String[]{"Landroid/app/Activity;", "Lcom/netease/cloudmusic/ui/LaunchDialog$Data;"}));
        list.add(ProfileSpec.create("AD-02", "LaunchDialog#showPictureDialog", false, "com.netease.cloudmusic.ui.LaunchDialog", "showPictureDialog", "V", new String[]{"Landroid/app/Activity;", "Lcom/netease/cloudmusic/ui/LaunchDialog$Data;", "Landroid/content/DialogInterface$OnDismissListener;"}));
        list.add(ProfileSpec.create("AD-02", "LaunchDialog#showCompactDialog", false, "com.netease.cloudmusic.ui.LaunchDialog", "showCompactDialog", "V", new String[]{"Landroid/app/Activity;", "Lcom/netease/cloudmusic/ui/LaunchDialog$Data;"}));
        // Start of group "UI-01". Group codes repeat across consecutive entries, so one code
        // stands for several targets.
        list.add(ProfileSpec.create("UI-01", "CMUpdateConfig#hasNewVersion", true, "com.netease.cloudmusic.appupdate.CMUpdateConfig", "hasNewVersion", "Z", EMPTY_STRINGS));
        list.add(ProfileSpec.create("UI-01", "appupdate.d#B", true, "com.netease.cloudmusic.appupdate.d", "B", "Z", EMPTY_STRINGS, com.raldeto.app.dexkit.DexKitAnchors.APPUPDATE_D));
        list.add(ProfileSpec.create("UI-01", "appupdate.d#I", false, "com.netease.cloudmusic.appupdate.d", "I", "Z", EMPTY_STRINGS, com.raldeto.app.dexkit.DexKitAnchors.APPUPDATE_D));
        // "Ljava/lang/Boolean;" is the boxed type, so it resolves to java.lang.Boolean. It is not
        // boolean.class, which "Z" yields, and the two are distinct Class objects when return
        // types are compared.
        list.add(ProfileSpec.create("UI-01", "UpdateInfo#getNeedPopUp", false, "com.netease.cloudmusic.appupdate.meta.UpdateInfo", "getNeedPopUp", "Ljava/lang/Boolean;", EMPTY_STRINGS));
        list.add(ProfileSpec.create("UI-01", "UpdateInfo#getForceUpdate", true, "com.netease.cloudmusic.appupdate.meta.UpdateInfo", "getForceUpdate", "Ljava/lang/Boolean;", EMPTY_STRINGS));
        // Parameter list "Context, Z, Z" resolves to Context, boolean and boolean. The entry also
        // carries the anchor tied to the fw0.e class.
        list.add(ProfileSpec.create("UI-01", "fw0.e#q", false, "fw0.e", "q", "V", new String[]{"Landroid/content/Context;", "Z", "Z"}, com.raldeto.app.dexkit.DexKitAnchors.FW0_E));
        list.add(ProfileSpec.create("AD-06", "Banner#isAdBanner", true, "com.netease.cloudmusic.meta.Banner", "isAdBanner", "Z", EMPTY_STRINGS));
        list.add(ProfileSpec.create("AD-07", "CommentAdapter#y1", true, "com.netease.cloudmusic.adapter.CommentAdapter", "y1", "V", new String[]{"Lcom/netease/cloudmusic/meta/virtual/CommentListEntry;"}));
        list.add(ProfileSpec.create("AD-07", "SpecialComment#getGeneralBanner", false, "com.netease.cloudmusic.meta.virtual.SpecialComment", "getGeneralBanner", "Lcom/netease/cloudmusic/meta/virtual/CommentGeneralBanner;", EMPTY_STRINGS));
        list.add(ProfileSpec.create("AD-07", "SpecialComment#getLiveRcmdList", false, "com.netease.cloudmusic.meta.virtual.SpecialComment", "getLiveRcmdList", "Ljava/util/ArrayList;", EMPTY_STRINGS));
        list.add(ProfileSpec.create("AD-07", "SpecialComment#getVipRcmdList", false, "com.netease.cloudmusic.meta.virtual.SpecialComment", "getVipRcmdList", "Ljava/util/ArrayList;", EMPTY_STRINGS));
        list.add(ProfileSpec.create("AD-07", "SpecialComment#getConcertInfo", false, "com.netease.cloudmusic.meta.virtual.SpecialComment", "getConcertInfo", "Lcom/netease/cloudmusic/meta/virtual/ConcertInfo;", EMPTY_STRINGS));
        list.add(ProfileSpec.create("AD-07", "Comment#isTagValid", true, "com.netease.cloudmusic.meta.Comment", "isTagValid", "Z", EMPTY_STRINGS));
        list.add(ProfileSpec.create("AD-07", "Comment#getBottomTags", false, "com.netease.cloudmusic.meta.Comment", "getBottomTags", "Ljava/util/List;", EMPTY_STRINGS));
        list.add(ProfileSpec.create("AD-07", "CommentVipRcmdAdapter#getItemCount", false, "com.netease.cloudmusic.adapter.CommentVipRcmdAdapter", "getItemCount", "I", EMPTY_STRINGS));
        // Two parameters share the same descriptor, "Landroid/view/ViewGroup;". Repeated entries
        // in a parameter array are kept in order, because position matters for matching a
        // signature.
        list.add(ProfileSpec.create("AD-08", "PlayerAdJarDelegateImpl#k", true, "com.netease.cloudmusic.module.ad.playerjar.PlayerAdJarDelegateImpl", "k", "V", new String[]{"Lcom/netease/cloudmusic/meta/Ad;", "Landroid/view/ViewGroup;", "Landroid/view/ViewGroup;"}));
        list.add(ProfileSpec.create("AD-08", "PlayerAdJarDelegateImpl#q", true, "com.netease.cloudmusic.module.ad.playerjar.PlayerAdJarDelegateImpl", "q", "V", new String[]{"Lcom/netease/cloudmusic/meta/Ad;"}));
        list.add(ProfileSpec.create("AD-08", "MusicGiftModel#isValid", false, "com.netease.cloudmusic.module.player.vinylfakelayer.musicgift.meta.MusicGiftModel", "isValid", "Z", EMPTY_STRINGS));
        list.add(ProfileSpec.create("AD-08", "AdPlayerFullScreenHelper#checkNeedExpose", false, "com.netease.cloudmusic.ui.ad.player.AdPlayerFullScreenHelper", "checkNeedExpose", "Z", new String[]{"Lcom/netease/cloudmusic/meta/Ad;"}));
        // "J" is the long descriptor, so this five-parameter list resolves to String, int, long,
        // Function1 and Continuation. The return type is plain Object.
        list.add(ProfileSpec.create("AD-09", "AdAudioClipManager#d", true, "com.netease.cloudmusic.module.ad.audioclip.AdAudioClipManager", "d", "Ljava/lang/Object;", new String[]{"Ljava/lang/String;", "I", "J", "Lkotlin/jvm/functions/Function1;", "Lkotlin/coroutines/Continuation;"}));
        list.add(ProfileSpec.create("AD-09", "AdAudioClipManager#c", true, "com.netease.cloudmusic.module.ad.audioclip.AdAudioClipManager", "c", "Ljava/lang/Object;", new String[]{"Lkotlinx/coroutines/n0;", "Lcom/netease/cloudmusic/meta/ad/audioclip/AudioClipData;", "J", "Lkotlin/jvm/functions/Function1;", "Lkotlin/coroutines/Continuation;"}));
        list.add(ProfileSpec.create("AD-09", "AdPodcastPlayerPageHelper#h", false, "com.netease.cloudmusic.module.ad.podcast.AdPodcastPlayerPageHelper", "h", "V", new String[]{"Lcom/netease/cloudmusic/meta/Ad;"}));
        // Two leading "J" descriptors resolve to two long parameters, followed by Ad and
        // ViewGroup.
        list.add(ProfileSpec.create("AD-09", "PodcastVideoAdHelperImpl#z", false, "com.netease.cloudmusic.module.ad.podcast.PodcastVideoAdHelperImpl", "z", "V", new String[]{"J", "J", "Lcom/netease/cloudmusic/meta/Ad;", "Landroid/view/ViewGroup;"}));
        list.add(ProfileSpec.create("AD-03", "AdCloudReportTask#execute", true, "com.netease.cloudmusic.module.ad.AdCloudReportTask", "execute", "Z", EMPTY_STRINGS, com.raldeto.app.dexkit.DexKitAnchors.AD_CLOUD_REPORT_TASK));
        // The class name uses "$b" for a nested class. This is the binary name form that
        // Class.forName expects, unlike the slash form used inside descriptors.
        list.add(ProfileSpec.create("AD-03", "StartAppHelper$b#startApp", true, "com.netease.cloudmusic.ad.StartAppHelper$b", "startApp", "Z", new String[]{"Landroid/app/Activity;", "Landroid/content/Intent;", "Lcom/netease/cloudmusic/ad/StartAppHelper$StartAppListener;", "Z"}));
        list.add(ProfileSpec.create("AD-03", "AdExposureDeeplinkPreRequestTask#init", false, "com.netease.cloudmusic.process.task.app.attach.AdExposureDeeplinkPreRequestTask", "init", "V", EMPTY_STRINGS));
        list.add(ProfileSpec.create("AD-03", "AdExposureDeeplinkTask#init", false, "com.netease.cloudmusic.process.task.app.create.AdExposureDeeplinkTask", "init", "V", EMPTY_STRINGS));
        list.add(ProfileSpec.create("AD-04", "RNSearchAdViewManger#newStyle", true, "com.netease.cloudmusic.music.biz.search.start.rnview.RNSearchAdViewManger", "newStyle", "V", new String[]{"Lcom/netease/cloudmusic/music/biz/search/start/rnview/RNSearchAdView;", "Lcom/netease/cloudmusic/meta/Ad;", "I", "Ljava/lang/String;"}));
        list.add(ProfileSpec.create("AD-04", "RNSearchAdViewManger#oldStyle", true, "com.netease.cloudmusic.music.biz.search.start.rnview.RNSearchAdViewManger", "oldStyle", "V", new String[]{"Lcom/netease/cloudmusic/music/biz/search/start/rnview/RNSearchAdView;", "Lcom/netease/cloudmusic/meta/Ad;", "I", "Ljava/lang/String;"}));
        list.add(ProfileSpec.create("AD-04", "RNSearchAdViewManger#hideAllViews", false, "com.netease.cloudmusic.music.biz.search.start.rnview.RNSearchAdViewManger", "hideAllViews", "V", EMPTY_STRINGS));
        list.add(ProfileSpec.create("AD-04", "SearchAdItemLargeView#e", true, "com.netease.cloudmusic.music.biz.search.complex.viewholder.ad.SearchAdItemLargeView", "e", "V", new String[]{"Lcom/netease/cloudmusic/meta/Ad;", "I", "Lkotlin/jvm/functions/Function1;", "Lkotlin/jvm/functions/Function1;"}));
        list.add(ProfileSpec.create("AD-04", "SearchAdItemMediumView#e", true, "com.netease.cloudmusic.music.biz.search.complex.viewholder.ad.SearchAdItemMediumView", "e", "V", new String[]{"Lcom/netease/cloudmusic/meta/Ad;", "I", "Lkotlin/jvm/functions/Function1;", "Lkotlin/jvm/functions/Function1;"}));
        list.add(ProfileSpec.create("AD-05", "AdColdBootEntranceTask#init", true, "com.netease.cloudmusic.process.task.main.create.AdColdBootEntranceTask", "init", "V", EMPTY_STRINGS));
        list.add(ProfileSpec.create("AD-05", "PodcastRewardAdTask#init", false, "com.netease.cloudmusic.process.task.main.createproxy.PodcastRewardAdTask", "init", "V", EMPTY_STRINGS));
        list.add(ProfileSpec.create("AD-05", "APreloadRecommendViewTask#init", false, "com.netease.cloudmusic.process.task.main.create.APreloadRecommendViewTask", "init", "V", EMPTY_STRINGS));
        // Start of the "PV" groups. Like the "AD" and "UI" groups, they are told apart only by
        // their code strings.
        list.add(ProfileSpec.create("PV-01", "MusicOaidUploadManager#o", true, "com.netease.cloudmusic.oaid.MusicOaidUploadManager", "o", "V", new String[]{"Ljava/lang/String;"}));
        list.add(ProfileSpec.create("PV-01", "AdOaidUploadTask#init", false, "com.netease.cloudmusic.process.task.app.create.AdOaidUploadTask", "init", "V", EMPTY_STRINGS));
        list.add(ProfileSpec.create("PV-02", "NeedLogToFileTask#init", true, "com.netease.cloudmusic.process.task.app.create.NeedLogToFileTask", "init", "V", EMPTY_STRINGS));
        list.add(ProfileSpec.create("PV-02", "NBLogTask#init", true, "com.netease.cloudmusic.process.task.app.create.NBLogTask", "init", "V", EMPTY_STRINGS));
        list.add(ProfileSpec.create("PV-03", "StartupTask#needExecute", true, "com.netease.cloudmusic.core.startup.StartupTask", "needExecute", "Z", EMPTY_STRINGS));
        list.add(ProfileSpec.create("PV-04", "StatisticImpl#logApm", true, "com.netease.cloudmusic.core.statistic.StatisticImpl", "logApm", "V", new String[]{"Lcom/alibaba/fastjson/JSONObject;"}));
        list.add(ProfileSpec.create("PV-04", "StatisticImpl#forceApmUpload", true, "com.netease.cloudmusic.core.statistic.StatisticImpl", "forceApmUpload", "V", EMPTY_STRINGS));
        // "[Ljava/lang/Object;" is an array descriptor. It goes through the '[' branch of
        // descriptorToClass and resolves to Object[].
        list.add(ProfileSpec.create("PV-05", "StatisticImpl#log", true, "com.netease.cloudmusic.core.statistic.StatisticImpl", "log", "V", new String[]{"Ljava/lang/String;", "[Ljava/lang/Object;"}));
        list.add(ProfileSpec.create("PV-05", "StatisticImpl#logJSON", true, "com.netease.cloudmusic.core.statistic.StatisticImpl", "logJSON", "V", new String[]{"Ljava/lang/String;", "Lcom/alibaba/fastjson/JSONObject;"}));
        list.add(ProfileSpec.create("PV-05", "LogMonitorConfigManager#b", false, "com.netease.cloudmusic.statistic.monitor.LogMonitorConfigManager", "b", "Z", EMPTY_STRINGS));
        list.add(ProfileSpec.create("PV-05", "LogMonitorConfigManager#c", false, "com.netease.cloudmusic.statistic.monitor.LogMonitorConfigManager", "c", "Z", EMPTY_STRINGS));
        list.add(ProfileSpec.create("PV-05", "LogMonitorConfigManager#d", false, "com.netease.cloudmusic.statistic.monitor.LogMonitorConfigManager", "d", "Z", EMPTY_STRINGS));
        list.add(ProfileSpec.create("PV-05", "LogMonitorConfigManager#e", false, "com.netease.cloudmusic.statistic.monitor.LogMonitorConfigManager", "e", "Z", EMPTY_STRINGS));
        // The return descriptor names a nested platform class, ClipData$Item. Inside a descriptor
        // the '$' stays as it is, and only slashes are turned into dots.
        list.add(ProfileSpec.create("PV-06", "utils.h2#d", true, "com.netease.cloudmusic.utils.h2", "d", "Landroid/content/ClipData$Item;", new String[]{"Landroid/content/Context;"}));
        list.add(ProfileSpec.create("EX-02", "StartupTask#runOnUIThread", true, "com.netease.cloudmusic.core.startup.StartupTask", "runOnUIThread", "Z", EMPTY_STRINGS));
        list.add(ProfileSpec.create("EX-02", "StartupTask#priority", true, "com.netease.cloudmusic.core.startup.StartupTask", "priority", "I", EMPTY_STRINGS));
        list.add(ProfileSpec.create("EX-02", "StartupTask#runOnStage", false, "com.netease.cloudmusic.core.startup.StartupTask", "runOnStage", "I", EMPTY_STRINGS));
        list.add(ProfileSpec.create("EX-02", "StartupTask#degradeInit", false, "com.netease.cloudmusic.core.startup.StartupTask", "degradeInit", "V", EMPTY_STRINGS));
        // "ABTEST" breaks the letters-dash-number pattern of the other group codes. Anything that
        // parses codes must accept it as it stands.
        list.add(ProfileSpec.create("ABTEST", "ABTestManagerImpl#checkExperiment", true, "com.netease.cloudmusic.abtest2.ABTestManagerImpl", "checkExperiment", "Lcom/netease/cloudmusic/abtest2/ABTestConfig;", new String[]{"Ljava/lang/String;", "Z"}));
        list.add(ProfileSpec.create("ABTEST", "ABTestConfig#getGroupKeys", true, "com.netease.cloudmusic.abtest2.ABTestConfig", "getGroupKeys", "Ljava/lang/String;", EMPTY_STRINGS));
        list.add(ProfileSpec.create("ABTEST", "LibraABTestConfig#getGroupKeys", true, "com.netease.cloudmusic.abtest2.LibraABTestConfig", "getGroupKeys", "Ljava/lang/String;", EMPTY_STRINGS));
        list.add(ProfileSpec.create("ABTEST", "abtest2.b#x", true, "com.netease.cloudmusic.abtest2.b", "x", "Lcom/netease/cloudmusic/abtest2/ABTestConfig;", new String[]{"Ljava/lang/String;", "Z"}));
        list.add(ProfileSpec.create("ABTEST", "StartupABManager#getGroup", true, "com.netease.cloudmusic.module.startup.StartupABManager", "getGroup", "Ljava/lang/String;", new String[]{"Ljava/lang/String;"}));
        // Wraps the list in a read-only view, so add or remove calls on the result throw
        // UnsupportedOperationException. Nothing else keeps a reference to the backing list after
        // return.
        return Collections.unmodifiableList(list);
    }

    /**
     * Returns a new, modifiable list on each call, also 71 entries. isProbe changes only the third
     * descriptor in the shared strArr, so the two variants differ in the parameter lists of the
     * maybeDisplayHint entries and nowhere else.
     */
    public static ArrayList buildHintTargets(boolean isProbe) {
        // Three-element parameter descriptor array, reused by every maybeDisplayHint entry below.
        String[] strArr = new String[3];
        strArr[0] = "Lcom/netease/cloudmusic/module/hint/view/AbsHintContainer;";
        strArr[1] = "Lcom/netease/cloudmusic/module/hint/view/a;";
        // Example: with isProbe true the third parameter is
        // "Lcom/netease/cloudmusic/module/hint/view/u;", and with false it is ".../view/r;". The
        // first two slots stay the same either way.
        strArr[2] = isProbe ? "Lcom/netease/cloudmusic/module/hint/view/u;" : "Lcom/netease/cloudmusic/module/hint/view/r;";
        // Uses the default capacity, so the list regrows as the 71 entries are added. Unlike
        // buildTargetList, the result is not wrapped, and callers may change it.
        ArrayList arrayList = new ArrayList();
        // Passes one more trailing argument, an empty array, than the otherwise alike getResources
        // entry below. That extra argument selects a different create overload.
        arrayList.add(ProfileSpec.create("UI-03", "MixContainerData#getBlockCodeOrderList", true, "com.netease.cloudmusic.dsl.container.data.MixContainerData", "getBlockCodeOrderList", "Ljava/lang/String;", NO_ANCHORS, new String[0]));
        // NO_ANCHORS sits in the parameter descriptor position, so this target has an empty
        // parameter list, the same as EMPTY_STRINGS would give.
        arrayList.add(ProfileSpec.create("UI-03", "MixContainerData#getResources", true, "com.netease.cloudmusic.dsl.container.data.MixContainerData", "getResources", "Ljava/util/List;", NO_ANCHORS));
        arrayList.add(ProfileSpec.create("UI-03", "DiscoveryBlockData#getBlockList", false, "com.netease.cloudmusic.discovery.data.meta.DiscoveryBlockData", "getBlockList", "Ljava/util/List;", NO_ANCHORS));
        // The three MMKV entries share a class and return type. The one- and two-string
        // decodeString overloads are told apart by their parameter arrays and by the bracketed
        // suffixes in their labels.
        arrayList.add(ProfileSpec.create("UI-03", "MMKV#decodeString(String)", false, "com.tencent.mmkv.MMKV", "decodeString", "Ljava/lang/String;", new String[]{"Ljava/lang/String;"}));
        arrayList.add(ProfileSpec.create("UI-03", "MMKV#decodeString(String,String)", false, "com.tencent.mmkv.MMKV", "decodeString", "Ljava/lang/String;", new String[]{"Ljava/lang/String;", "Ljava/lang/String;"}));
        arrayList.add(ProfileSpec.create("UI-03", "MMKV#getString(String,String)", false, "com.tencent.mmkv.MMKV", "getString", "Ljava/lang/String;", new String[]{"Ljava/lang/String;", "Ljava/lang/String;"}));
        arrayList.add(ProfileSpec.create("UI-04", "HomeTopTabInfo#getCanDelete", false, "com.netease.cloudmusic.discovery.view.module.hometoptab.model.HomeTopTabInfo", "getCanDelete", "Ljava/lang/Boolean;", NO_ANCHORS));
        arrayList.add(ProfileSpec.create("UI-04", "HomeTopTabInfo#getCanDrag", false, "com.netease.cloudmusic.discovery.view.module.hometoptab.model.HomeTopTabInfo", "getCanDrag", "Ljava/lang/Boolean;", NO_ANCHORS));
        arrayList.add(ProfileSpec.create("UI-04", "hometoptab.TabExtra#getNowChannelItems", false, "com.netease.cloudmusic.discovery.view.module.hometoptab.model.TabExtra", "getNowChannelItems", "Ljava/util/List;", NO_ANCHORS));
        arrayList.add(ProfileSpec.create("UI-04", "newframework.TabExtra#getNowChannelItems", false, "com.netease.cloudmusic.discovery.view.newframework.model.TabExtra", "getNowChannelItems", "Ljava/util/List;", NO_ANCHORS));
        arrayList.add(ProfileSpec.create("UI-04", "hometoptab.UserSettingDTO#getCurrentRes", false, "com.netease.cloudmusic.discovery.view.module.hometoptab.model.UserSettingDTO", "getCurrentRes", "Ljava/util/List;", NO_ANCHORS));
        arrayList.add(ProfileSpec.create("UI-04", "hometoptab.v2.UserSettingDTO#getCurrentRes", false, "com.netease.cloudmusic.discovery.view.module.hometoptab.v2.UserSettingDTO", "getCurrentRes", "Ljava/util/List;", NO_ANCHORS));
        arrayList.add(ProfileSpec.create("UI-04", "ArkFragmentV2#getTabDataList", true, "com.netease.cloudmusic.discovery.view.newframework.ArkFragmentV2", "getTabDataList", "Ljava/util/List;", NO_ANCHORS));
        arrayList.add(ProfileSpec.create("UI-04", "ArkFragmentV2#getTabData", false, "com.netease.cloudmusic.discovery.view.newframework.ArkFragmentV2", "getTabData", "Ljava/util/List;", NO_ANCHORS));
        arrayList.add(ProfileSpec.create("UI-04", "arkview.ArkFragment#refreshAdapterData", true, "com.netease.cloudmusic.discovery.view.arkview.ArkFragment", "refreshAdapterData", "V", new String[]{"Ljava/util/List;"}));
        arrayList.add(ProfileSpec.create("UI-04", "BaseArkV3Fragment#getTabDataList", true, "com.netease.cloudmusic.discovery.view.newframework.BaseArkV3Fragment", "getTabDataList", "Ljava/util/List;", NO_ANCHORS));
        arrayList.add(ProfileSpec.create("UI-04", "BaseArkV3Fragment#hc", false, "com.netease.cloudmusic.discovery.view.newframework.BaseArkV3Fragment", "hc", "V", new String[]{"Ljava/util/List;", "Landroidx/viewpager2/widget/ViewPager2;", "Lcom/netease/cloudmusic/discovery/view/widget/DiscoveryCustomThemeRightIconTabLayout;"}));
        arrayList.add(ProfileSpec.create("UI-04", "BaseArkV3Fragment#Tc", false, "com.netease.cloudmusic.discovery.view.newframework.BaseArkV3Fragment", "Tc", "V", new String[]{"Ljava/util/List;"}));
        arrayList.add(ProfileSpec.create("UI-04", "BaseArkV3Fragment#Lc", false, "com.netease.cloudmusic.discovery.view.newframework.BaseArkV3Fragment", "Lc", "V", new String[]{"Ljava/util/List;"}));
        // Short class name "dr.h" paired with its own anchor constant. The parameter list is a
        // single java.util.List.
        arrayList.add(ProfileSpec.create("UI-04", "dr.h#T0", true, "dr.h", "T0", "V", new String[]{"Ljava/util/List;"}, com.raldeto.app.dexkit.DexKitAnchors.DR_H));
        // "$k" names a nested type of MusicTabLayout inside a descriptor. The parameters resolve
        // to that type, int and boolean.
        arrayList.add(ProfileSpec.create("UI-04", "MusicTabLayout#addTab(k,int,boolean)", false, "com.netease.cloudmusic.theme.ui.tab.MusicTabLayout", "addTab", "V", new String[]{"Lcom/netease/cloudmusic/theme/ui/tab/MusicTabLayout$k;", "I", "Z"}));
        arrayList.add(ProfileSpec.create("UI-05", "SettingActivity#T8", false, "com.netease.cloudmusic.music.biz.setting.activity.SettingActivity", "T8", "Z", NO_ANCHORS));
        arrayList.add(ProfileSpec.create("UI-05", "SettingActivity#U8", false, "com.netease.cloudmusic.music.biz.setting.activity.SettingActivity", "U8", "Z", NO_ANCHORS));
        // The empty NO_ANCHORS array fills the parameter slot, and the anchor constant follows it
        // as a separate argument.
        arrayList.add(ProfileSpec.create("UI-05", "th0.h#h", true, "th0.h", "h", "Ljava/util/List;", NO_ANCHORS, com.raldeto.app.dexkit.DexKitAnchors.TH0_H));
        // Three parameters (boolean, List, MainTabContext) plus an anchor constant for the class
        // "rh0.c".
        arrayList.add(ProfileSpec.create("UI-05", "rh0.c#c", false, "rh0.c", "c", "Ljava/util/List;", new String[]{"Z", "Ljava/util/List;", "Lcom/netease/cloudmusic/module/strategy/meta/MainTabContext;"}, com.raldeto.app.dexkit.DexKitAnchors.RH0_C));
        arrayList.add(ProfileSpec.create("UI-02", "StartTimeHandler#isNeedDelayStart", true, "com.netease.cloudmusic.module.startup.StartTimeHandler", "isNeedDelayStart", "Z", NO_ANCHORS));
        arrayList.add(ProfileSpec.create("UI-02", "StartTimeHandler#getStartAppRedPageDelayTime", false, "com.netease.cloudmusic.module.startup.StartTimeHandler", "getStartAppRedPageDelayTime", "J", new String[]{"Ljava/lang/String;"}));
        arrayList.add(ProfileSpec.create("UI-02", "StartTimeHandler#checkDelayDoAction", true, "com.netease.cloudmusic.module.startup.StartTimeHandler", "checkDelayDoAction", "V", new String[]{"Ljava/lang/Runnable;", "Ljava/lang/String;"}));
        // strArr is passed by reference and is not copied here. This entry and every later
        // maybeDisplayHint entry hold the same array object, whose third element was chosen by
        // isProbe.
        arrayList.add(ProfileSpec.create("UI-07", "PushGuideHintView#maybeDisplayHint", true, "com.netease.cloudmusic.main.hint.push.PushGuideHintView", "maybeDisplayHint", "V", strArr));
        arrayList.add(ProfileSpec.create("UI-07", "ScoreHintDialogView#maybeDisplayHint", false, "com.netease.cloudmusic.module.hint.view.ScoreHintDialogView", "maybeDisplayHint", "V", strArr));
        arrayList.add(ProfileSpec.create("UI-07", "HintVipNormalRenewalDialogueView#maybeDisplayHint", false, "com.netease.cloudmusic.discovery.view.module.music.v3.vipcard.HintVipNormalRenewalDialogueView", "maybeDisplayHint", "V", strArr));
        arrayList.add(ProfileSpec.create("UI-07", "LiveLocalPushHintView#maybeDisplayHint", false, "com.netease.cloudmusic.module.hint.view.LiveLocalPushHintView", "maybeDisplayHint", "V", strArr));
        arrayList.add(ProfileSpec.create("UI-07", "BottomTabGuideBubbleNativeView#maybeDisplayHint", false, "com.netease.cloudmusic.main.hint.BottomTabGuideBubbleNativeView", "maybeDisplayHint", "V", strArr));
        arrayList.add(ProfileSpec.create("UI-07", "nr2.c#checkAndShowYouthDialog", false, "nr2.c", "checkAndShowYouthDialog", "Z", new String[]{"Landroid/content/Context;"}));
        arrayList.add(ProfileSpec.create("UI-08", "SettingActivity#V8", true, "com.netease.cloudmusic.music.biz.setting.activity.SettingActivity", "V8", "Z", NO_ANCHORS));
        arrayList.add(ProfileSpec.create("UI-08", "jn#m0", false, "com.netease.cloudmusic.utils.jn", "m0", "Z", NO_ANCHORS, com.raldeto.app.dexkit.DexKitAnchors.JN));
        arrayList.add(ProfileSpec.create("UI-08", "tt0.d#a", false, "tt0.d", "a", "Z", NO_ANCHORS, com.raldeto.app.dexkit.DexKitAnchors.TT0_D));
        arrayList.add(ProfileSpec.create("UI-08", "tt0.d#d", false, "tt0.d", "d", "Z", NO_ANCHORS, com.raldeto.app.dexkit.DexKitAnchors.TT0_D));
        arrayList.add(ProfileSpec.create("UI-08", "vt0.r#j", false, "vt0.r", "j", "Z", NO_ANCHORS, com.raldeto.app.dexkit.DexKitAnchors.VT0_R));
        arrayList.add(ProfileSpec.create("UI-08", "lv0.j#e", false, "lv0.j", "e", "Lcom/netease/cloudmusic/module/strategy/meta/AutoPlayConfig;", NO_ANCHORS, com.raldeto.app.dexkit.DexKitAnchors.LV0_J));
        // Group "EX-01" holds two zero-argument boolean methods of one class. Only the first is
        // created with flag true.
        arrayList.add(ProfileSpec.create("EX-01", "ResourceRouter#isNightTheme", true, "com.netease.cloudmusic.theme.core.ResourceRouter", "isNightTheme", "Z", NO_ANCHORS));
        arrayList.add(ProfileSpec.create("EX-01", "ResourceRouter#isUiModeNightYes", false, "com.netease.cloudmusic.theme.core.ResourceRouter", "isUiModeNightYes", "Z", NO_ANCHORS));
        arrayList.add(ProfileSpec.create("UI-09", "jn#L", true, "com.netease.cloudmusic.utils.jn", "L", "Z", NO_ANCHORS, com.raldeto.app.dexkit.DexKitAnchors.JN));
        arrayList.add(ProfileSpec.create("UI-10", "PlayerCommentPopView#renderCommentListAndShow", true, "com.netease.cloudmusic.ui.hint.PlayerCommentPopView", "renderCommentListAndShow", "V", new String[]{"Ljava/util/List;"}));
        arrayList.add(ProfileSpec.create("UI-10", "PlayerRecommendSongHintView#maybeDisplayHint", false, "com.netease.cloudmusic.module.hint.view.PlayerRecommendSongHintView", "maybeDisplayHint", "V", strArr));
        arrayList.add(ProfileSpec.create("UI-10", "PlayerJankDialogHelper#showPlayJankNetErrorDialog", false, "com.netease.cloudmusic.ui.PlayerJankDialogHelper", "showPlayJankNetErrorDialog", "V", new String[]{"Landroid/content/Context;"}));
        arrayList.add(ProfileSpec.create("UI-10", "PlayerJankDialogHelper#showNMCacheIOErrorDialog", false, "com.netease.cloudmusic.ui.PlayerJankDialogHelper", "showNMCacheIOErrorDialog", "V", new String[]{"Landroid/content/Context;"}));
        arrayList.add(ProfileSpec.create("UI-10", "PlayerIncentiveAdView#maybeDisplayHint", false, "com.netease.cloudmusic.module.hint.view.PlayerIncentiveAdView", "maybeDisplayHint", "V", strArr));
        arrayList.add(ProfileSpec.create("UI-11", "SearchGuide#isValid", true, "com.netease.cloudmusic.meta.SearchGuide", "isValid", "Z", NO_ANCHORS));
        // Both PodcastBottomGuideManager methods return "Z" with no parameters. The labels are the
        // only difference besides the method name and flag.
        arrayList.add(ProfileSpec.create("UI-12", "PodcastBottomGuideManager#isTimeToShowFMAutoPlayGuide", true, "com.netease.cloudmusic.music.biz.voice.home.PodcastBottomGuideManager", "isTimeToShowFMAutoPlayGuide", "Z", NO_ANCHORS));
        arrayList.add(ProfileSpec.create("UI-12", "PodcastBottomGuideManager#isTimeToShowVoiceBookGuide", false, "com.netease.cloudmusic.music.biz.voice.home.PodcastBottomGuideManager", "isTimeToShowVoiceBookGuide", "Z", NO_ANCHORS));
        // Parameters resolve to String, String and long, because "J" maps to long.class in
        // descriptorToClass.
        arrayList.add(ProfileSpec.create("UI-12", "PlayerAIDJSwitchGuideView#showGuide", false, "com.netease.cloudmusic.ui.hint.aidj.PlayerAIDJSwitchGuideView", "showGuide", "V", new String[]{"Ljava/lang/String;", "Ljava/lang/String;", "J"}));
        arrayList.add(ProfileSpec.create("UI-12", "FMAIDJSwitchView#maybeDisplayHint", false, "com.netease.cloudmusic.hint.aidj.FMAIDJSwitchView", "maybeDisplayHint", "V", strArr));
        arrayList.add(ProfileSpec.create("UI-13", "WidgetAddGuideDialogHelper$a#a", true, "com.netease.cloudmusic.music.biz.appwidgets.view.WidgetAddGuideDialogHelper$a", "a", "Z", NO_ANCHORS));
        // The same onCreateView parameter list is written out again for the bottom-sheet fragment
        // below. Each inline array literal creates its own array.
        arrayList.add(ProfileSpec.create("UI-13", "PushGuideCenterDialogFragment#onCreateView", false, "com.netease.cloudmusic.main.hint.push.PushGuideCenterDialogFragment", "onCreateView", "Landroid/view/View;", new String[]{"Landroid/view/LayoutInflater;", "Landroid/view/ViewGroup;", "Landroid/os/Bundle;"}));
        arrayList.add(ProfileSpec.create("UI-13", "PushGuideCenterDialogFragment#onActivityCreated", false, "com.netease.cloudmusic.main.hint.push.PushGuideCenterDialogFragment", "onActivityCreated", "V", new String[]{"Landroid/os/Bundle;"}));
        arrayList.add(ProfileSpec.create("UI-13", "PushGuideBottomSheetFragment#onCreateView", false, "com.netease.cloudmusic.main.hint.push.PushGuideBottomSheetFragment", "onCreateView", "Landroid/view/View;", new String[]{"Landroid/view/LayoutInflater;", "Landroid/view/ViewGroup;", "Landroid/os/Bundle;"}));
        arrayList.add(ProfileSpec.create("UI-13", "PushGuideBottomSheetFragment#onActivityCreated", false, "com.netease.cloudmusic.main.hint.push.PushGuideBottomSheetFragment", "onActivityCreated", "V", new String[]{"Landroid/os/Bundle;"}));
        arrayList.add(ProfileSpec.create("UI-14", "LyricsBottomHintView#maybeDisplayHint", true, "com.netease.cloudmusic.module.hint.view.LyricsBottomHintView", "maybeDisplayHint", "V", strArr));
        arrayList.add(ProfileSpec.create("UI-14", "LyricViewContainer#checkAndShowLrcOptionHint", false, "com.netease.cloudmusic.ui.LyricViewContainer", "checkAndShowLrcOptionHint", "V", NO_ANCHORS));
        arrayList.add(ProfileSpec.create("UI-14", "LyricVideoTipsDialog#oc", false, "com.netease.cloudmusic.fragment.LyricVideoTipsDialog", "oc", "V", new String[]{"Landroidx/fragment/app/FragmentActivity;", "Lcom/netease/cloudmusic/meta/LyricDialogData;"}));
        arrayList.add(ProfileSpec.create("EN-01", "MyMusicProfileHeaderBgViewHolderManager#e", true, "com.netease.cloudmusic.vh.MyMusicProfileHeaderBgViewHolderManager", "e", "V", new String[]{"Lcom/netease/cloudmusic/meta/virtual/UserBackgroundInfo;"}));
        arrayList.add(ProfileSpec.create("EN-01", "MyMusicProfileHeaderBgViewHolderManager#onResume", false, "com.netease.cloudmusic.vh.MyMusicProfileHeaderBgViewHolderManager", "onResume", "V", NO_ANCHORS));
        // The label prefix "BgInfoParser" does not match the class string "pc2.e$a", so labels are
        // not derived from class names. Look up a target by its class and method fields, not by
        // its label.
        arrayList.add(ProfileSpec.create("EN-01", "BgInfoParser#B", false, "pc2.e$a", "B", "Lkotlin/Pair;", new String[]{"Lorg/json/JSONObject;"}));
        arrayList.add(ProfileSpec.create("EN-01", "BgStore#g", false, "pc2.f", "g", "Ljava/lang/String;", new String[]{"J"}));
        // Parameters resolve to long and String, with a boolean return.
        arrayList.add(ProfileSpec.create("EN-01", "BgStore#s", false, "pc2.f", "s", "Z", new String[]{"J", "Ljava/lang/String;"}));
        arrayList.add(ProfileSpec.create("UI-15", "LivePromotion#listFromJson(JSONObject)", true, "com.netease.play.livepage.promotion.LivePromotion", "listFromJson", "Ljava/util/List;", new String[]{"Lorg/json/JSONObject;"}));
        arrayList.add(ProfileSpec.create("UI-15", "LivePromotion#listFromJson(JSONArray)", false, "com.netease.play.livepage.promotion.LivePromotion", "listFromJson", "Ljava/util/List;", new String[]{"Lorg/json/JSONArray;"}));
        arrayList.add(ProfileSpec.create("UI-15", "NotesPublishGuideHint#maybeDisplayHint", false, "com.netease.cloudmusic.music.biz.mlog.consume.social.homepage.ui.NotesPublishGuideHint", "maybeDisplayHint", "V", strArr));
        arrayList.add(ProfileSpec.create("UI-15", "NotesSearchGuideHint#maybeDisplayHint", false, "com.netease.cloudmusic.music.biz.mlog.consume.social.homepage.ui.NotesSearchGuideHint", "maybeDisplayHint", "V", strArr));
        // Parameter list Object, int, int. The entry is created with flag false, like the other
        // UI-15 entries after the first.
        arrayList.add(ProfileSpec.create("UI-15", "CommentLiveViewHolder#onBindViewHolder", false, "com.netease.cloudmusic.module.comment.CommentLiveViewHolder", "onBindViewHolder", "V", new String[]{"Ljava/lang/Object;", "I", "I"}));
        // Returned without an unmodifiable wrapper. A caller that adds or removes items changes
        // only this call's list, because each call builds a fresh one.
        return arrayList;
    }

    /**
     * Maps one JVM type descriptor to a Class through the given loader, and returns null instead
     * of throwing for every failure. Examples: "I" gives int.class, and "Landroid/os/Bundle;"
     * gives android.os.Bundle.
     */
    public static Class descriptorToClass(ClassLoader loader, String descriptor) {
        // A null or empty descriptor has no first character to dispatch on, so it returns null
        // before charAt could throw.
        if (descriptor == null || descriptor.isEmpty()) {
            return null;
        }
        try {
            // Dispatch uses only the first character. For a primitive letter the rest of the
            // string is not examined.
            char c = descriptor.charAt(0);
            switch (c) {
                case 'B': return byte.class;
                case 'C': return char.class;
                case 'D': return double.class;
                case 'F': return float.class;
                case 'I': return int.class;
                case 'J': return long.class;
                case 'S': return short.class;
                case 'V': return void.class;
                case 'Z': return boolean.class;
                case 'L':
                    // The check needs at least "L", one name character and ";". For example, "La;"
                    // passes, while "L;" (length 2) and a string missing the final ';' both return
                    // null.
                    if (descriptor.length() >= 3 && descriptor.charAt(descriptor.length() - 1) == ';') {
                        // Strips the leading 'L' and trailing ';'. For example,
                        // "Landroid/os/Bundle;" becomes "android/os/Bundle" and then
                        // "android.os.Bundle" after the slash replacement.
                        String className = descriptor.substring(1, descriptor.length() - 1);
                        // Passing false for initialize loads the class without running its static
                        // initializers. A null loader makes Class.forName use the bootstrap
                        // loader.
                        return Class.forName(className.replace('/', '.'), false, loader);
                    }
                    return null;
                case '[':
                    // Class.forName accepts array names in descriptor form with dots.
                    // "[Ljava/lang/Object;" becomes "[Ljava.lang.Object;", giving Object[], and
                    // "[I" is passed unchanged, giving int[].
                    String className = descriptor.replace('/', '.');
                    return Class.forName(className, false, loader);
                // Any other leading character, such as 'X', is not a descriptor this method
                // handles, so it returns null.
                default: return null;
            }
        } catch (Throwable ignored) {
            return null;
        }
    }
}
