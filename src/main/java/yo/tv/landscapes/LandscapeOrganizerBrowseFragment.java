/*
 * Shows landscape categories as leanback browse rows of cards and relays state and user actions
 * between them and a view model. onCreate builds a 200 dp square thumbnail loader, takes the view
 * model scoped to the host activity, subscribes this fragment to its live data, then hands over
 * the arguments and starts loading categories. Category updates rebuild every row, loading state
 * drives the progress bar, alert state shows or dismisses a landscape dialog, scroll state selects
 * a row, and card requests open LandscapeCardActivity for a result whose code is mapped before it
 * goes back to the view model.
 */
package yo.tv.landscapes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import rs.lib.mp.Logger;
import lib.android.ui.util.UnitConverter;

import rs.lib.mp.display.Point2;
import rs.lib.mp.event.CallbackAdapter;
import rs.lib.mp.locale.ErrorStrings;

import yo.app.R;
import yo.host.ui.landscape.adapter.LandscapeDialogBuilder;
import yo.host.ui.landscape.card.LandscapeCardActivity;
import yo.host.ui.landscape.loader.bitmap.LandscapeThumbnailLoader;
import yo.host.ui.landscape.organizer.LandscapeOrganizerFragmentViewModel;
import yo.host.ui.landscape.menu.action.ActivityRequest;
import yo.host.ui.landscape.menu.action.AlertMessage;
import yo.host.ui.landscape.menu.action.LandscapeDialogState;
import yo.host.ui.landscape.menu.action.LandscapeScrollState;
import yo.host.ui.landscape.menu.action.LandscapeUiState;
import yo.host.ui.landscape.view.CategoryViewItem;
import yo.host.ui.landscape.view.LandscapeItem;
import yo.host.ui.landscape.view.LandscapeListener;

public final class LandscapeOrganizerBrowseFragment extends BrowseSupportFragment {
    /**
     * The dialog shown for the current alert; cleared when it is dismissed here or when its
     * builder signals close.
     */
    private AlertDialog detailDialog;
    /**
     * The presenter that draws ListRow objects in every rows adapter built by createRowsAdapter.
     */
    private final ListRowPresenter rowsAdapter = new ListRowPresenter();
    private LandscapeOrganizerFragmentViewModel viewModel;
    private LandscapeThumbnailLoader thumbnailLoader;

    /**
     * Created on first use, so all card presenters, across every rebuild of the rows, share one
     * BrowseItemCallbacks.
     */
    private final Lazy itemCallbacks = LazyKt.lazy(new ItemCallbacksInit());

    private final LandscapeListener getItemCallbacks() {
        return (LandscapeListener) itemCallbacks.getValue();
    }

    private final class ItemCallbacksInit extends Lambda implements Function0 {
        ItemCallbacksInit() {
            super(0);
        }

        @Override
        public final Object invoke() {
            return new BrowseItemCallbacks(LandscapeOrganizerBrowseFragment.this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LandscapeOrganizerFragmentViewModel vm = this.viewModel;
        if (vm == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewModel");
            throw null;
        }
        // The request code is passed unchanged; for card requests it is 16, the action id that
        // launchCardActivity uses as request code.
        vm.onActivityResult(requestCode, this.mapResultCode(resultCode), data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log("LandscapeOrganizerBrowseFragment", "onCreate");
        FragmentActivity activity = this.getActivity();
        // Required because both the thumbnail loader and the view model are built from the
        // activity.
        if (activity == null) {
            throw new IllegalStateException("Required value was null.");
        }

        this.setTitle(ErrorStrings.translate("Landscapes"));
        setHeaderPresenterSelector(new BrowsePresenterSelector());
        // Converted from dp for this device; for example at a density of 2.0 the thumbnails are
        // requested at 400 by 400 px.
        final int thumbnailSize = UnitConverter.dpToPx(activity, 200);
        LandscapeThumbnailLoader loader = new LandscapeThumbnailLoader(activity);
        loader.placeholderRes = R.drawable.tv_landscape_thumb_placeholder;
        loader.setUseTransform(false);
        loader.setThumbnailSize(new Point2((float) thumbnailSize, (float) thumbnailSize));
        // Each thumbnail the loader reports ready is passed on to the view model through
        // onThumbnailReady.
        loader.readyEvents.addListener(CallbackAdapter.create(new Function1() {
            @Override
            public Object invoke(Object it) {
                LandscapeOrganizerFragmentViewModel vm = LandscapeOrganizerBrowseFragment.getViewModel(LandscapeOrganizerBrowseFragment.this);
                if (vm == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("viewModel");
                    throw null;
                }
                vm.onThumbnailReady();
                return Unit.INSTANCE;
            }
        }));
        thumbnailLoader = loader;

        // Scoped to the activity rather than the fragment, so TvLandscapeOrganizerActivity gets
        // the same view model instance from its own ViewModelProvider.
        ViewModel model = new ViewModelProvider(activity).get(LandscapeOrganizerFragmentViewModel.class);
        Intrinsics.checkNotNullExpressionValue(model, "of(a).get(LandscapeOrganizerFragmentViewModel::class.java)");
        LandscapeOrganizerFragmentViewModel viewModel = (LandscapeOrganizerFragmentViewModel) model;
        this.viewModel = viewModel;
        if (this.viewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewModel");
            throw null;
        }
        // The Boolean value is ignored; any emission rebuilds the rows from the view model's
        // current category list.
        viewModel.getFullVersionRequest2().observe(this, it -> onCategoriesUpdated(this, it));

        LandscapeOrganizerFragmentViewModel vm = this.viewModel;
        if (vm == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewModel");
            throw null;
        }
        vm.getLoadingState().observe(this, new Observer<LandscapeUiState>() {
            @Override
            public void onChanged(LandscapeUiState state) {
                // A null state leaves the progress bar as it is.
                if (state == null) {
                    return;
                }
                if (state.enabled) {
                    LandscapeOrganizerBrowseFragment.this.getProgressBarManager().show();
                } else {
                    LandscapeOrganizerBrowseFragment.this.getProgressBarManager().hide();
                }
            }
        });

        vm = this.viewModel;
        if (vm == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewModel");
            throw null;
        }
        vm.getFullVersionRequest().observe(this, it -> onAlertChanged(this, it));

        vm = this.viewModel;
        if (vm == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewModel");
            throw null;
        }
        // Scroll positions arrive through getDisposeState.
        vm.getDisposeState().observe(this, it -> onScrollStateChanged(this, it));

        vm = this.viewModel;
        if (vm == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewModel");
            throw null;
        }
        vm.getCardRequests().observe(this, it -> onActivityRequested(this, it));

        vm = this.viewModel;
        if (vm == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewModel");
            throw null;
        }
        // A second observer on the same source, so each value reaches handleScrollState from both
        // observers.
        vm.getDisposeState().observe(this, it -> onScrollStateUpdated(this, it));

        vm = this.viewModel;
        if (vm == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewModel");
            throw null;
        }
        // Arguments are mandatory; LandscapeOrganizerFragment2 forwards its own, and a fragment
        // created without them fails here.
        Bundle arguments = this.getArguments();
        if (arguments == null) {
            throw new IllegalStateException("Required value was null.");
        }
        // All observers are attached before this point, so the latest values the view model sets
        // while handling the arguments and loading categories reach them once this fragment is
        // started.
        vm.onViewCreated(arguments, savedInstanceState);

        vm = this.viewModel;
        if (vm == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewModel");
            throw null;
        }
        vm.loadCategories();
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.log("LandscapeOrganizerBrowseFragment", "onStart");
    }

    private static final void onCategoriesUpdated(LandscapeOrganizerBrowseFragment fragment, Boolean isFullVersion) {
        Intrinsics.checkNotNullParameter(fragment, "fragment");
        Logger.log("LandscapeOrganizerBrowseFragment", "categoriesUpdated");
        fragment.reloadCategories();
    }

    /**
     * This maps RESULT_OK to 10 and RESULT_CANCELED to 11. Any other code passes through
     * unchanged.
     */
    private final int mapResultCode(int hostResultCode) {
        // For example, a custom code such as 5 reaches the view model as 5.
        int result = hostResultCode;
        if (hostResultCode != Activity.RESULT_OK) {
            if (hostResultCode == Activity.RESULT_CANCELED) {
                result = 11;
            }
        } else {
            result = 10;
        }

        return result;
    }

    private static final void onAlertChanged(LandscapeOrganizerBrowseFragment fragment, AlertMessage alert) {
        Intrinsics.checkNotNullParameter(fragment, "fragment");
        fragment.updateAlert(alert);
    }

    private static final void onScrollStateChanged(LandscapeOrganizerBrowseFragment fragment, LandscapeScrollState state) {
        Intrinsics.checkNotNullParameter(fragment, "fragment");
        // The observed value must not be null; a null scroll state throws here instead of reaching
        // handleScrollState.
        Intrinsics.checkNotNullExpressionValue(state, "state");
        fragment.handleScrollState(state);
    }

    private static final void onActivityRequested(LandscapeOrganizerBrowseFragment fragment, ActivityRequest request) {
        Intrinsics.checkNotNullParameter(fragment, "fragment");
        // A null request throws here instead of reaching launchCardActivity.
        Intrinsics.checkNotNullExpressionValue(request, "request");
        fragment.launchCardActivity(request);
    }

    private static final void onScrollStateUpdated(LandscapeOrganizerBrowseFragment fragment, LandscapeScrollState state) {
        Intrinsics.checkNotNullParameter(fragment, "fragment");
        Intrinsics.checkNotNullExpressionValue(state, "state");
        fragment.handleScrollState(state);
    }

    /**
     * Both accessors return null until onCreate has run; callers such as BrowseItemCallbacks check
     * for that and throw.
     */
    public static final LandscapeThumbnailLoader getThumbnailLoader(LandscapeOrganizerBrowseFragment fragment) {
        return fragment.thumbnailLoader;
    }

    public static final LandscapeOrganizerFragmentViewModel getViewModel(LandscapeOrganizerBrowseFragment fragment) {
        return fragment.viewModel;
    }

    /**
     * Used by the dialog's close listener to forget the dialog.
     */
    public static final void setDetailDialog(LandscapeOrganizerBrowseFragment fragment, AlertDialog dialog) {
        fragment.detailDialog = dialog;
    }

    private final ArrayObjectAdapter createRowsAdapter() {
        return new ArrayObjectAdapter(this.rowsAdapter);
    }

    private final void populateRows(List<CategoryViewItem> categories) {
        Logger.log("LandscapeOrganizerBrowseFragment", "populateItems: categories=" + categories.size());
        // A fresh rows adapter is set on every call, so the previous rows, their item adapters and
        // presenters are all replaced rather than updated; an empty list leaves the browse view
        // with no rows.
        this.setAdapter(this.createRowsAdapter());
        ObjectAdapter current = this.getAdapter();
        if (current == null) {
            throw new IllegalStateException("Required value was null.");
        }
        ArrayObjectAdapter adapter = (ArrayObjectAdapter) current;

        for (CategoryViewItem categoryItem : categories) {
            LandscapeListener listener = this.getItemCallbacks();
            // One presenter and item adapter per category, all sharing the same listener.
            LandscapeCardPresenter presenter = new LandscapeCardPresenter(listener);
            ArrayObjectAdapter items = new ArrayObjectAdapter(presenter);
            int size = categoryItem.items.size();
            for (int itemIndex = 0; itemIndex < size; itemIndex++) {
                LandscapeItem item = categoryItem.items.get(itemIndex);
                Intrinsics.checkNotNullExpressionValue(item, "landscapeViewItem");
                // The position is the item's index inside its own category, not across rows; for
                // two categories of 3 and 2 items the positions are 0, 1, 2 and then 0, 1.
                LandscapeRowItem rowItem = new LandscapeRowItem(itemIndex, categoryItem, item);
                items.add(rowItem);
            }

            // Category titles are translated before they become row headers.
            String title = ErrorStrings.translate(categoryItem.title);
            HeaderItem header = new HeaderItem(title);
            adapter.add(new ListRow(header, items));
        }
    }

    private final void reloadCategories() {
        LandscapeOrganizerFragmentViewModel vm = this.viewModel;
        if (vm == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewModel");
            throw null;
        }
        List<CategoryViewItem> categories = (List) vm.getCategories().getValue();
        // Nothing is drawn until the view model holds a category list; an update before that is
        // ignored.
        if (categories == null) {
            return;
        }
        this.populateRows(categories);
    }

    private final void launchCardActivity(ActivityRequest state) {
        // Only action 16 opens the card screen and other action ids are ignored; the same value
        // serves as request code, so it comes back in onActivityResult.
        if (state.actionId == 16) {
            Intent intent = new Intent(this.getContext(), LandscapeCardActivity.class);
            Bundle extras = state.extras;
            // A card request without extras throws rather than starting the activity.
            if (extras == null) {
                throw new IllegalStateException("Required value was null.");
            }
            intent.putExtras(extras);
            this.startActivityForResult(intent, state.actionId);
        }
    }

    private final void handleScrollState(LandscapeScrollState state) {
        Logger.log("LandscapeOrganizerBrowseFragment", "onScrollStateChange: vertical=" + state.y + " horizontal=" + state.x);
        // Only vertical states move the selection, to the row index in y; x is only logged.
        if (state.vertical) {
            this.setSelectedPosition(state.y);
        }
    }

    private final void updateAlert(AlertMessage alert) {
        // A null alert changes nothing, and a hidden one dismisses any dialog still held.
        if (alert == null) {
            return;
        }
        if (alert.visible) {
            this.showAlert(alert);
            return;
        }
        AlertDialog dialog = this.detailDialog;
        if (dialog != null) {
            dialog.dismiss();
            this.detailDialog = null;
        }
    }

    private final void showAlert(AlertMessage alert) {
        FragmentActivity activity = this.getActivity();
        if (activity == null) {
            throw new IllegalStateException("Required value was null.");
        }

        LandscapeDialogBuilder builder = new LandscapeDialogBuilder(activity);
        // When the dialog reports closing, the stored reference is cleared so a later hidden alert
        // does not dismiss it again.
        builder.closeSignal.addListener(CallbackAdapter.create(new Function1() {
            @Override
            public Object invoke(Object it) {
                LandscapeOrganizerBrowseFragment.setDetailDialog(LandscapeOrganizerBrowseFragment.this, null);
                return Unit.INSTANCE;
            }
        }));
        // The alert must be a LandscapeDialogState; any other AlertMessage type fails this cast
        // with ClassCastException.
        AlertDialog dialog = builder.createDialog(((LandscapeDialogState) alert).landscapeId);
        dialog.show();

        this.detailDialog = dialog;
    }
}
