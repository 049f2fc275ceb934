/*
 * Gathers layout resource IDs as public static int fields for other code to read. The fields fall
 * into three runs: a letter-named block of literals, a block that pairs bare letter names with
 * 0-suffixed names, and a final run that reads R.layout directly. None is final, so any code can
 * reassign a value at run time and every later reader sees the change. No two literal fields share
 * a value, and a new literal must keep it that way.
 */
package vault.timerlock;

public abstract class ResourceIdsSetTwo {

	/**
	 * The literals here climb from 2131558487 to 2131558516 with gaps. For example, no field holds
	 * 2131558492, 2131558493, 2131558497 or 2131558512.
	 */
	public static int resIdSetTwoA = 2131558487;
	public static int resIdSetTwoB = 2131558488;
	public static int resIdSetTwoC = 2131558489;
	public static int resIdSetTwoD = 2131558490;
	public static int resIdSetTwoE = 2131558491;
	public static int resIdSetTwoF = 2131558494;
	public static int resIdSetTwoG = 2131558495;
	public static int resIdSetTwoH = 2131558496;
	public static int resIdSetTwoI = 2131558498;
	public static int resIdSetTwoJ = 2131558499;
	public static int resIdSetTwoK = 2131558500;
	public static int resIdSetTwoL = 2131558501;
	public static int resIdSetTwoM = 2131558502;
	public static int resIdSetTwoN = 2131558503;
	public static int resIdSetTwoO = 2131558504;
	public static int resIdSetTwoP = 2131558505;
	public static int resIdSetTwoQ = 2131558506;
	public static int resIdSetTwoR = 2131558507;
	public static int resIdSetTwoS = 2131558508;
	/**
	 * Named fields take the places of letters T, U, W and X. activityTrespassers holds 2131558513,
	 * which skips 2131558512 after resIdSetTwoV's 2131558511.
	 */
	public static int activityAudioPlayer = 2131558509;
	public static int activityPremium = 2131558510;
	public static int resIdSetTwoV = 2131558511;
	public static int activityTrespassers = 2131558513;
	public static int activityViewTrespasser = 2131558514;
	public static int resIdSetTwoY = 2131558515;
	public static int resIdSetTwoZ = 2131558516;
	/**
	 * Each lowercase letter from A to W has a bare name and a 0-suffixed name. X, Y and Z have
	 * only the bare name, so code must not assume a 0 variant exists for every letter. A field
	 * that code reads is named for its layout instead.
	 */
	public static int activityBrowserImageviewer = 2131558428;
	/**
	 * The bare values climb from 2131558428 to 2131558486, and the 0 values climb from 2131558517
	 * to 2131558636. The two series never overlap. resIdSetTwoSmallA0 starts at 2131558517, one
	 * past resIdSetTwoZ's 2131558516 in the block above.
	 */
	public static int resIdSetTwoSmallA0 = 2131558517;
	public static int activitySetCover = 2131558430;
	public static int resIdSetTwoSmallB0 = 2131558586;
	public static int resIdSetTwoSmallC = 2131558431;
	public static int resIdSetTwoSmallC0 = 2131558587;
	public static int resIdSetTwoSmallD = 2131558432;
	public static int resIdSetTwoSmallD0 = 2131558603;
	public static int resIdSetTwoSmallE = 2131558434;
	public static int resIdSetTwoSmallE0 = 2131558604;
	public static int resIdSetTwoSmallF = 2131558436;
	public static int resIdSetTwoSmallF0 = 2131558605;
	public static int resIdSetTwoSmallG = 2131558439;
	public static int resIdSetTwoSmallG0 = 2131558606;
	public static int resIdSetTwoSmallH = 2131558442;
	public static int resIdSetTwoSmallH0 = 2131558607;
	public static int resIdSetTwoSmallI = 2131558444;
	/**
	 * folderItemLayout fills I's 0 slot with 2131558608. That is one above H0's 2131558607 and one
	 * below J0's 2131558609.
	 */
	public static int folderItemLayout = 2131558608;
	public static int resIdSetTwoSmallJ = 2131558445;
	public static int resIdSetTwoSmallJ0 = 2131558609;
	public static int resIdSetTwoSmallK = 2131558446;
	/**
	 * mediaItemLayout, vaultOptionRow and folderListItemLayout fill the 0 slots of K, L and N with
	 * 2131558610, 2131558611 and 2131558613.
	 */
	public static int mediaItemLayout = 2131558610;
	public static int resIdSetTwoSmallL = 2131558447;
	public static int vaultOptionRow = 2131558611;
	public static int resIdSetTwoSmallM = 2131558448;
	public static int resIdSetTwoSmallM0 = 2131558612;
	public static int resIdSetTwoSmallN = 2131558449;
	public static int folderListItemLayout = 2131558613;
	public static int resIdSetTwoSmallO = 2131558450;
	public static int resIdSetTwoSmallO0 = 2131558614;
	public static int resIdSetTwoSmallP = 2131558451;
	public static int resIdSetTwoSmallP0 = 2131558615;
	public static int resIdSetTwoSmallQ = 2131558452;
	public static int resIdSetTwoSmallQ0 = 2131558616;
	public static int resIdSetTwoSmallR = 2131558453;
	public static int resIdSetTwoSmallR0 = 2131558620;
	public static int resIdSetTwoSmallS = 2131558454;
	public static int resIdSetTwoSmallS0 = 2131558622;
	public static int resIdSetTwoSmallT = 2131558455;
	public static int resIdSetTwoSmallT0 = 2131558623;
	public static int resIdSetTwoSmallU = 2131558456;
	public static int resIdSetTwoSmallU0 = 2131558625;
	public static int resIdSetTwoSmallV = 2131558457;
	public static int resIdSetTwoSmallV0 = 2131558634;
	public static int resIdSetTwoSmallW = 2131558473;
	public static int resIdSetTwoSmallW0 = 2131558636;
	/**
	 * W0's 2131558636 is the last 0 value. X starts the bare-only tail at 2131558474, and Y and Z
	 * hold 2131558485 and 2131558486.
	 */
	public static int resIdSetTwoSmallX = 2131558474;
	public static int resIdSetTwoSmallY = 2131558485;
	public static int resIdSetTwoSmallZ = 2131558486;
    /**
     * From here each field reads R.layout instead of a literal, so it follows the ID the build
     * generates for that layout. Renaming a layout file means changing the reference here as well.
     */
    public static int activityBrowser = R.layout.activity_browser;
    public static int activityDetectedPics = R.layout.activity_detected_pics;
    public static int activityDownloads = R.layout.activity_downloads;
    public static int dialogAddBookmark = R.layout.dialog_add_bookmark;
    public static int dialogExit = R.layout.dialog_exit;
    public static int dialogSearchEngine = R.layout.dialog_search_engine;
    public static int downloadItem = R.layout.download_item;
    public static int downloadsDialog = R.layout.downloads_dialog;
    public static int entryListItem = R.layout.entry_list_item;
    /**
     * This field is separate from the literal folderItemLayout (2131558608) above. Nothing in this
     * class ties the two to the same resource, so change them independently.
     */
    public static int folderItem = R.layout.folder_item;
    public static int folderItemLast = R.layout.folder_item_last;
    public static int fragmentBookmarks = R.layout.fragment_bookmarks;
    public static int fragmentBrowser = R.layout.fragment_browser;
    public static int fragmentDownloads = R.layout.fragment_downloads;
    public static int fragmentHistory = R.layout.fragment_history;
    public static int fragmentVideo = R.layout.fragment_video;
    public static int iconListItem = R.layout.icon_list_item;
    public static int optionItem = R.layout.option_item;
    public static int optionsDialog = R.layout.options_dialog;
    public static int pictureGridItem = R.layout.picture_grid_item;
    public static int popupLayout = R.layout.popup_layout;
    public static int tabItemLayout = R.layout.tab_item_layout;
    public static int videoItem = R.layout.video_item;
    public static int activitySettings = R.layout.activity_settings;
    public static int clockPickerSheet = R.layout.clock_picker_sheet;
    public static int premiumPromptLayout = R.layout.premium_prompt;
    public static int recoveryDialogLayout = R.layout.recovery_dialog;
    public static int recoverySummaryLayout = R.layout.recovery_summary;
    /**
     * This field is named in snake case to match its layout, unlike the camelCase fields around
     * it, so references must use this exact spelling.
     */
    public static int small_copy_dialog = R.layout.small_copy_dialog;
    public static int activityPicPlayer = R.layout.activity_pic_player;
    /**
     * Several names here reverse the layout name's word order. destinationDialog reads
     * dialog_destination and mediaGridItem reads item_media_grid, so search by layout name when
     * tracing uses.
     */
    public static int destinationDialog = R.layout.dialog_destination;
    public static int premiumDialog = R.layout.dialog_premium;
    public static int activityMoviePlayer = R.layout.activity_movie_player;
    public static int dialogVideoIntro = R.layout.dialog_video_intro;
    public static int dialogLocationPicker = R.layout.dialog_location_picker;
    public static int mediaGridItem = R.layout.item_media_grid;
    public static int previewLayout = R.layout.layout_preview;
}
