/*
 * Runs a multi-step help dialog for weather and location complaints. show() starts a
 * WeatherSettingsController, builds a tree of HelpPage nodes under a root list, locks phone
 * orientation to portrait and opens the root. openPage replaces the single live AlertDialog with a
 * new one for the chosen page. Tapping a list row goes down to a child, and the back key climbs to
 * the parent. Leaving the flow through a report, an action button or the external page goes
 * through closePage, which dismisses the dialog, unlocks orientation and dispatches null on
 * selectedPage. The dialog and currentPage fields are shared state that every page transition
 * rewrites.
 */
package yo.host.help;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import lib.android.AppFlags;
import rs.lib.mp.Logger;
import lib.android.event.EventDispatcher;
import lib.android.system.settings.LocationSettingsNavigator;

import app.weather.WeatherManager;

import yo.activity.MainFragment;
import yo.app.PageSwitcher;
import yo.app.R;
import yo.host.Host;
import yo.host.ui.weather.CurrentWeatherSettingsActivity;
import yo.host.ui.weather.ForecastWeatherSettingsActivity;
import yo.host.ui.weather.settings.WeatherSettingsController;
import yo.lib.mp.model.location.Location2;
import yo.lib.mp.model.location.Station;
import rs.lib.mp.Analytics;
import rs.lib.mp.locale.ErrorStrings;

public class HelpController {
    /**
     * The one help dialog currently on screen, or null; openPage replaces it and dismissDialog
     * clears it.
     */
    private AlertDialog dialog;
    private MainFragment fragment;
    /**
     * Page whose dialog was shown last; becomes null when backing out of the root, which
     * onPageDismissed treats as the end of the flow.
     */
    private HelpPage currentPage;
    private HelpPage rootPage;
    /**
     * Dispatches null when the flow ends, either from closePage or from a dialog dismissal that
     * still has its listener attached.
     */
    public EventDispatcher selectedPage = new EventDispatcher();
    /**
     * Created fresh by each show() call and finished only when a weather-settings page switch
     * reports back.
     */
    private WeatherSettingsController stats;

    public HelpController(MainFragment mainFragment) {
        fragment = mainFragment;
    }


    /**
     * Passing -1 (SCREEN_ORIENTATION_UNSPECIFIED) hands orientation back to the system, undoing
     * lockOrientation.
     */
    private void unlockOrientation() {
        Logger.log("HelpController", "unlockOrientationIfPossible:");
        fragment.getActivity().setRequestedOrientation(-1);
    }

    /**
     * Fills the dialog with the current-weather page: a tip text, a header with the location and
     * the current source, and a Change button leading to current-weather settings.
     */
    private void buildProviderPage(AlertDialog.Builder dialogBuilder) {
        Location2 info = getLocationInfo();

        View view = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.help_page_weather_provider, null);
        TextView text = (TextView) view.findViewById(R.id.text);
        String message = ErrorStrings.translate("Usually, the weather doesn't match when:");
        message += "\n";
        message += "\u2022 " + ErrorStrings.translate("The closest weather station is far away.");
        message += "\n";
        message += "\u2022 " + ErrorStrings.translate("The weather often changes during the day.");
        Station station = info.getInfo().getStation();
        // A station counts as private only when it exists and isPwsOrMadis is true; a null station
        // keeps the generic tips.
        boolean privateStation = station != null ? station.isPwsOrMadis() : false;
        // For a private station the generic bullet list is replaced entirely, not extended.
        if (privateStation) {
            message = ErrorStrings.translate("The weather is reported from a Private Weather Station.") + " " + ErrorStrings.translate("This station may not be reliable.") + "\n\n" +
                    ErrorStrings.translate("We strongly advise you to change the weather source.");
            
        }
        text.setText(message);
        // The provider name comes from the provider id that the location manager holds for this
        // location's "current" channel.
        String weatherSource = WeatherManager.getProviderName("current", info.getLocationManager().getProviderId(info.getId(), "current"));
        if (privateStation) {
            // station is non-null here because privateStation can only be true for an existing
            // station; the header then names the station instead of the provider.
            weatherSource = station.getName();
        } 
        TextView header = (TextView) view.findViewById(R.id.location);
        // Html.fromHtml renders the b tags, so the weather source appears in bold after the
        // location name.
        header.setText(Html.fromHtml(getLocationName() + ". " + ErrorStrings.translate("Current weather") + ": <b>" + weatherSource + "</b>"));

        TextView provider = (TextView) view.findViewById(R.id.provider);
        // The layout's separate provider line is hidden because the source is already shown in the
        // header.
        provider.setVisibility(View.GONE);

        Button button = (Button)view.findViewById(R.id.button);
        button.setText(ErrorStrings.translate("Change"));
        button.setOnClickListener(changeWeatherClickListener);

        dialogBuilder.setView(view);
    }

    /**
     * Same layout and shape as the current-weather page, but for the "forecast" channel and the
     * forecast settings listener, with no private-station branch.
     */
    private void buildForecastPage(AlertDialog.Builder dialogBuilder) {
        Location2 info = getLocationInfo();

        View view = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.help_page_weather_provider, null);
        TextView text = (TextView) view.findViewById(R.id.text);
        String message = ErrorStrings.translate("Unfortunately, even today, scientists can't predict the weather with 100% accuracy.");
        message += "\n\n" + ErrorStrings.translate("If the weather forecast is constantly wrong, try to change the weather service.");
        text.setText(message);
        String weatherSource = WeatherManager.getProviderName("forecast", info.getLocationManager().getProviderId(info.getId(), "forecast"));
        TextView header = (TextView) view.findViewById(R.id.location);
        header.setText(Html.fromHtml(getLocationName() + ". " + ErrorStrings.translate("Weather forecast") + ": <b>" + weatherSource + "</b>"));

        TextView provider = (TextView) view.findViewById(R.id.provider);
        provider.setVisibility(View.GONE);

        Button button = (Button)view.findViewById(R.id.button);
        button.setText(ErrorStrings.translate("Change"));
        button.setOnClickListener(changeForecastClickListener);

        dialogBuilder.setView(view);
    }

    /**
     * Shows the page's children as rows with label and icon, and tapping a row opens that child.
     * page.children must be non-null, which holds only for a page that received children through
     * addChild.
     */
    private void buildListPage(AlertDialog.Builder builder, final HelpPage page) {
        List<CharSequence> items = new ArrayList<CharSequence>();
        for(HelpPage child: page.children) {
            items.add(child.title);
        }
        items.toArray(new CharSequence[items.size()]);
        View view = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.help_page_list, null); 
        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public HelpPage getItem(int position) {
                return page.children.get(position);
            }
            
            @Override
            public int getCount() {
                return page.children.size();
            }
            
            @Override
            public long getItemId(int position) {
                return position;
            }
            
            @Override
            public View getView(int position, View v, ViewGroup parent) {
                // Reuses the recycled row view when the ListView passes one in.
                if (v == null) {
                    v = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.help_page_list_item, parent, false);
                }
                HelpPage item = getItem(position);
                
                TextView title = (TextView) v.findViewById(R.id.title);
                title.setText(item.label);
                
                ImageView icon = (ImageView) v.findViewById(R.id.icon);
                // INVISIBLE rather than GONE keeps the icon's space, so row labels line up whether
                // or not a child has an icon.
                icon.setVisibility(item.iconRes == 0 ? View.INVISIBLE : View.VISIBLE);
                if (item.iconRes > 0) {
                    icon.setImageResource(item.iconRes);
                }
                return v;
            }
        };
        ListView listView = (ListView) view.findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onPageItemClick(page, parent,view,position,id);
            }
            
        });

        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        builder.setView(view);

        // Type 100 marks the root page, and only the root gets the "Report issue" action row under
        // the list.
        if (page.type== 100) {
            View actionSection = view.findViewById(R.id.action_section);
            actionSection.setVisibility(View.VISIBLE);
            actionSection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onReportIssueClick(view);
                }
            });
            // The icon and title here are looked up on the page view, not inside a list row.
            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            icon.setImageResource(R.drawable.ic_send_grey600_24dp);
            TextView title = (TextView) view.findViewById(R.id.title);
            title.setText(ErrorStrings.translate("Report issue"));
        }
    }

    /**
     * openPage dismisses this list's dialog before showing the child's, so only one help dialog is
     * visible at a time.
     */
    private void onPageItemClick(HelpPage page, AdapterView<?> parent, View view, int position, long id) {
        HelpPage selectedPage = page.children.get(position);
        openPage(selectedPage);
    }

    /**
     * Ends the help flow before handing off to the fragment's report mailer.
     */
    private void onReportIssueClick(View view) {
        Analytics.logEvent("report_issue", null);
        closePage();
        fragment.getReportMailer().sendDetailedReport();
    }

    /**
     * Acts only on key release, so one back press triggers one goBack. Returning false leaves the
     * event to the dialog's own handling. At the root goBack only clears currentPage, and the
     * dialog's own dismissal then runs onPageDismissed with currentPage null.
     */
    private boolean onBackKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if ((event.getAction() == KeyEvent.ACTION_UP) && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            goBack();
        }
        return false;
    }

    /**
     * Reopens the parent page. At the root it only clears currentPage and leaves closing to the
     * dialog itself.
     */
    private void goBack() {
        if (currentPage == null) return;
        HelpPage parent = currentPage.parent;
        if (parent == null) {
            currentPage = null;
            return;
        }
        openPage(parent);
    }

    /**
     * Forwards any dialog dismissal that still reaches it to selectedPage subscribers, with a null
     * payload.
     */
    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        
        @Override
        public void onDismiss(DialogInterface dialog) {
            selectedPage.dispatch(null);
        }
    };

    /**
     * Unlocks orientation only when the dismissed dialog belongs to the current page or the flow
     * has been backed out of (currentPage null).
     */
    private void onPageDismissed(HelpPage page, DialogInterface dialog) {
        Logger.logFormat("HelpController", "onDismiss: %s", page);
        if (currentPage == page || currentPage == null) {
            unlockOrientation();
        }
    }

    /**
     * Text page about a wrongly detected location, with a button leading to manual location
     * search.
     */
    private void buildWrongLocationPage(AlertDialog.Builder dialogBuilder) {
        View view = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.help_page_text_with_action, null);

        TextView text = (TextView) view.findViewById(R.id.text);
        String message = ErrorStrings.translate("Unfortunately, automatic location search may be incorrect.");
        message += "\n\n" + ErrorStrings.translate("Try to find your place manually.");
        text.setText(message);

        Button button = (Button)view.findViewById(R.id.button);
        button.setText(ErrorStrings.translate("Find your location"));
        button.setOnClickListener(findLocationClickListener );

        dialogBuilder.setView(view);
    }

    /**
     * Ends the help flow first, then opens the fragment's location search.
     */
    private View.OnClickListener findLocationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Analytics.logEvent("help_wrong_location_search_home", null);
            closePage();
            fragment.openLocationSearch(true);
        }
    };

    /**
     * Opens current-weather settings with station settings disabled. Only the dialog is dismissed
     * here, so orientation stays locked until the page switch reports back and onSwitch calls
     * closePage.
     */
    private View.OnClickListener changeWeatherClickListener = new View.OnClickListener() {

        // Runs after the settings page switch: it ends the help flow and finishes the stats
        // controller created in show.
        private void onSwitch(PageSwitcher.Listener e) {
            closePage();
            stats.finish();
        }

        public void onClick(View view) {
            Analytics.logEvent("help_current_change", null);
            dismissDialog();
            Intent intent = new Intent(fragment.getContext(), CurrentWeatherSettingsActivity.class);
            intent.putExtra("allow_station_settings", false);
            PageSwitcher pageSwitcher = fragment.getPageSwitcher();
            // Each click adds a listener that runs once: the stats controller started in show is
            // finished when the page switch reports back.
            pageSwitcher.pageChanged.once(e -> onSwitch(e));
            pageSwitcher.launch(fragment, intent);
        }
    };


    /**
     * Same flow as changeWeatherClickListener, but for forecast settings and without the
     * station-settings extra.
     */
    private View.OnClickListener changeForecastClickListener = new View.OnClickListener() {
        private void onSwitch(PageSwitcher.Listener e) {
            closePage();
            stats.finish();
        }

        public void onClick(View view) {
            Analytics.logEvent("help_forecast_change", null);
            dismissDialog();
            Intent intent = new Intent(fragment.getContext(), ForecastWeatherSettingsActivity.class);
            PageSwitcher pageSwitcher = fragment.getPageSwitcher();
            pageSwitcher.pageChanged.once(e -> onSwitch(e));
            pageSwitcher.launch(fragment, intent);
        }
    };

    /**
     * Ends the whole flow: it removes the dialog without firing its dismiss listener, restores
     * orientation and notifies selectedPage exactly once.
     */
    private void closePage() {
        dismissDialog();
        unlockOrientation();
        selectedPage.dispatch(null);
    }

    /**
     * Clearing the listener before dismiss keeps this programmatic dismissal from running
     * onPageDismissed and dispatching selectedPage. A second call with no dialog does nothing.
     */
    private void dismissDialog() {
        if (dialog != null) {
            dialog.setOnDismissListener(null);
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Both helpers read the location from the fragment's moment model on each call instead of
     * caching it.
     */
    private Location2 getLocationInfo() {
        return fragment.getMomentModelHolder().getLocation();
    }

    private String getLocationName() {
        return fragment.getMomentModelHolder().getLocation().getInfo().getName();
    }

    /**
     * Rebuilds the tree on each show(). The root list is type 100, with children type 2 (current
     * weather) and type 3 (forecast). Type 4 (wrong location) is added only when geolocation is
     * enabled, and type 5 only when ErrorStrings.isRussian() is true. openPage branches on these
     * type numbers.
     */
    private void buildPages() {
        rootPage = new HelpPage();
        rootPage.type = 100;
        rootPage.kind = HelpPage.KIND_LIST;
        rootPage.title = ErrorStrings.translate("What happened?");

        String questionText = ErrorStrings.translate("Weather on screen doesn't match weather outside");
        HelpPage page = new HelpPage();
        page.type = 2;
        page.kind = HelpPage.KIND_SCREEN;
        page.title = questionText;
        page.label = questionText;
        page.iconRes = R.drawable.ic_cloud_queue_grey_24dp;
        rootPage.addChild(page);

        questionText = ErrorStrings.translate("Forecast doesn't come true");
        page = new HelpPage();
        page.type = 3;
        page.kind = HelpPage.KIND_SCREEN;
        page.title = questionText;
        page.label = questionText;
        page.iconRes = R.drawable.ic_cloud_queue_grey_24dp;
        rootPage.addChild(page);

        Host host = Host.getInstance();
        if (host.getModel().getLocationManager().isGeoLocationEnabled()) {
            questionText = ErrorStrings.translate("Location is wrong");
            page = new HelpPage();
            page.type = 4;
            page.kind = HelpPage.KIND_SCREEN;
            page.title = questionText;
            page.label = questionText;
            page.iconRes = R.drawable.ic_my_location_grey_24dp;
            rootPage.addChild(page);
        }

        // This entry sets no icon, so its row keeps an empty, invisible icon slot.
        if (ErrorStrings.isRussian()) {
            questionText = "Виджет не обновляется";
            page = new HelpPage();
            page.type = 5;
            page.kind = HelpPage.KIND_SCREEN;
            page.title = questionText;
            page.label = questionText;
            rootPage.addChild(page);
        }
    }

    /**
     * Locks orientation only on phones. Below API 18 plain portrait is used, because
     * SCREEN_ORIENTATION_USER_PORTRAIT exists only from API 18.
     */
    private void lockOrientation() {
        if (AppFlags.isPhone) {
            Logger.log("HelpController", "lockOrientation:");

            Activity activity = fragment.getActivity();
            if (Build.VERSION.SDK_INT < 18) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
            }
        }
    }

    /**
     * Replaces the current dialog with one for the given page. Types 2 to 4 use dedicated
     * builders. Any other type renders as a list only when its kind is KIND_LIST; otherwise the
     * dialog has at most a title.
     */
    private void openPage(HelpPage page) {
        Logger.logFormat("HelpController", "openPage: %s", page);
        dismissDialog();

        // Type 5 leaves the dialog flow: it opens a web page through the settings navigator and
        // ends help without building a dialog.
        if (page.type == 5) {
            Analytics.logEvent("help_widget_update_problem", null);
            LocationSettingsNavigator.openUrl("https://vk.com/@example-app-widget-not-updating");
            closePage();
            return;
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());

        if (!TextUtils.isEmpty(page.title)) {
            builder.setTitle(page.title);
        }

        if (page.type == 2) {
            Analytics.logEvent("help_current", null);
            buildProviderPage(builder);
        } else if (page.type == 3) {
            Analytics.logEvent("help_forecast", null);
            buildForecastPage(builder);
        } else if (page.type == 4) {
            Analytics.logEvent("help_wrong_location", null);
            buildWrongLocationPage(builder);
        } else {
            if (page.kind == HelpPage.KIND_LIST) {
                buildListPage(builder, page);
            }
        }

        // Each page's dialog gets its own key and dismiss listeners, and the dismiss listener
        // captures this page so onPageDismissed can compare it with currentPage.
        builder.setOnKeyListener((dialog, keyCode, event) -> onBackKey(dialog, keyCode, event));
        dialog = builder.create();
        dialog.setOnDismissListener(dialog -> {
            onPageDismissed(page, dialog);
            dismissListener.onDismiss(dialog);
        });
        // currentPage is set before show, so the back key and the dismiss listener see the page
        // now displayed.
        currentPage = page;
        dialog.show();
    }

    /**
     * Drops the fragment reference; most methods here read fragment, so no page should be opened
     * or closed after this.
     */
    public void release() {
        fragment = null;
    }

    /**
     * Opens help dialog.
     */
    public void show() {
        // Order matters: the tree must exist before openPage(rootPage), and orientation is locked
        // before the first dialog appears.
        Analytics.logEvent("help_open", null);
        stats = new WeatherSettingsController();
        stats.start();
        buildPages();
        lockOrientation();
        openPage(rootPage);
    }

    /**
     * Node of the help tree: type selects how openPage renders it, and kind marks list nodes.
     */
    private static class HelpPage {
        public static final int KIND_LIST = 1;
        public static final int KIND_SCREEN = 2;

        /**
         * Id that openPage and buildListPage branch on: 100 for the root, 2 current weather, 3
         * forecast, 4 wrong location, 5 external widget help.
         */
        public int type;
        
        /**
         * HelpPage represents either plain page or list of items leading to other pages.
         */
        public int kind;

        /**
         * Page title for dialog title
         */
        public String title;

        /**
         * String to show in list item.
         */
        public String label;

        /**
         * Icon drawable resource for the list item, 0 for none.
         */
        public int iconRes;


        /**
         * Set by addChild and null only for the root, which makes goBack end the flow there.
         */
        public HelpPage parent;

        /**
         * Stays null until the first addChild, so a page without children has null here rather
         * than an empty list.
         */
        private List<HelpPage> children;

        public void addChild(HelpPage child) {
            if (children == null) {
                children = new ArrayList<HelpPage>();
            }
            children.add(child);
            // A page added under two parents keeps only the last one as its parent.
            child.parent = this;
        }

        @Override
        public String toString() {
            return super.toString() + String.format(": type=%d, title=%s", kind, title);
        }
    }
}
