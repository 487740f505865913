package core;

/** Resource ids under the names the home and splash screens use (PosaroJerimot, AcostoCspwd). */
public final class R {

    public static final class layout {
        public static final int activityHome = biblia.de.estudio.reina.valera.R.layout.activity_home;
        public static final int dialogExit = biblia.de.estudio.reina.valera.R.layout.dialog_exit;
    }

    public static final class id {
        public static final int toolbar = biblia.de.estudio.reina.valera.R.id.toolbar;
        public static final int toolbarTitle = biblia.de.estudio.reina.valera.R.id.toolbarTitle;
        public static final int tabLayout = biblia.de.estudio.reina.valera.R.id.tabLayout;
        public static final int micHome = biblia.de.estudio.reina.valera.R.id.micHome;
        public static final int searchText = biblia.de.estudio.reina.valera.R.id.searchText;
        public static final int bookList = biblia.de.estudio.reina.valera.R.id.bookList;
        public static final int coordinatorLayout = biblia.de.estudio.reina.valera.R.id.coordinatorLayout;
        public static final int appBar = biblia.de.estudio.reina.valera.R.id.appBar;
        public static final int exitButton = biblia.de.estudio.reina.valera.R.id.exitButton;
        public static final int moreButton = biblia.de.estudio.reina.valera.R.id.moreButton;
        public static final int cancelButton = biblia.de.estudio.reina.valera.R.id.cancelButton;
        public static final int closeButton = biblia.de.estudio.reina.valera.R.id.closeButton;
        public static final int exitPrompt = biblia.de.estudio.reina.valera.R.id.exitPrompt;
        public static final int exitAdFrame = biblia.de.estudio.reina.valera.R.id.exitAdFrame;
        public static final int actionFavorites = biblia.de.estudio.reina.valera.R.id.actionFavorites;
        public static final int actionNotes = biblia.de.estudio.reina.valera.R.id.actionNotes;
        public static final int actionMarked = biblia.de.estudio.reina.valera.R.id.actionMarked;
        public static final int actionSearch = biblia.de.estudio.reina.valera.R.id.actionSearch;
        public static final int actionDaily = biblia.de.estudio.reina.valera.R.id.actionDaily;
        public static final int actionRandom = biblia.de.estudio.reina.valera.R.id.actionRandom;
        public static final int actionNight = biblia.de.estudio.reina.valera.R.id.actionNight;
        public static final int actionRate = biblia.de.estudio.reina.valera.R.id.actionRate;
        public static final int actionMoreApps = biblia.de.estudio.reina.valera.R.id.actionMoreApps;
        public static final int actionFeedback = biblia.de.estudio.reina.valera.R.id.actionFeedback;
        public static final int actionSettings = biblia.de.estudio.reina.valera.R.id.actionSettings;
        public static final int actionRemoveAds = biblia.de.estudio.reina.valera.R.id.actionRemoveAds;
        public static final int actionShare = biblia.de.estudio.reina.valera.R.id.actionShare;
        public static final int actionStore = biblia.de.estudio.reina.valera.R.id.actionStore;
        public static final int actionVideo = biblia.de.estudio.reina.valera.R.id.actionVideo;
    }

    public static final class menu {
        public static final int menuHome = biblia.de.estudio.reina.valera.R.menu.menu_home;
    }

    public static final class style {
        public static final int dialogTheme = biblia.de.estudio.reina.valera.R.style.dialogTheme;
    }

    public static final class string {
        public static final int permissionMessage = biblia.de.estudio.reina.valera.R.string.permissionMessage;
        public static final int permissionAccept = biblia.de.estudio.reina.valera.R.string.permissionAccept;
        public static final int permissionDeny = biblia.de.estudio.reina.valera.R.string.permissionDeny;
        public static final int exitID = biblia.de.estudio.reina.valera.R.string.exitID;
        public static final int exitInter = biblia.de.estudio.reina.valera.R.string.exitInter;
        public static final int adexit = biblia.de.estudio.reina.valera.R.string.adexit;
        public static final int morePlay = biblia.de.estudio.reina.valera.R.string.morePlay;
        public static final int end = biblia.de.estudio.reina.valera.R.string.end;
        public static final int oldTest = biblia.de.estudio.reina.valera.R.string.oldTest;
        public static final int rateControls = biblia.de.estudio.reina.valera.R.string.rateControls;
        public static final int defaultBible = biblia.de.estudio.reina.valera.R.string.defaultBible;
        public static final int day = biblia.de.estudio.reina.valera.R.string.day;
        public static final int mail = biblia.de.estudio.reina.valera.R.string.mail;
        public static final int mailText = biblia.de.estudio.reina.valera.R.string.mailText;
        public static final int emailText = biblia.de.estudio.reina.valera.R.string.emailText;
        public static final int urlRemoveAds = biblia.de.estudio.reina.valera.R.string.urlRemoveAds;
        public static final int subjectApp = biblia.de.estudio.reina.valera.R.string.subjectApp;
        public static final int ttileHome = biblia.de.estudio.reina.valera.R.string.ttileHome;
        public static final int shareApp = biblia.de.estudio.reina.valera.R.string.shareApp;
        public static final int default_splash = biblia.de.estudio.reina.valera.R.string.default_splash;
        public static final int config_url = biblia.de.estudio.reina.valera.R.string.config_url;
    }
}
