/*
 * Shows a server landscape's like and download counts and lets the user toggle a like. The
 * LandscapeItem comes from the "item" argument that Factory.create stores. onViewCreated keeps the
 * root view and calls loadServerInfo, which runs a LoadServerInfoTask and, when it finishes,
 * writes the fetched ServerLandscapeInfo into the item's LandscapeInfo and redraws both sections.
 * Checking the like button starts a LikeTask, which hides the button behind a progress view until
 * the reply arrives. Both running tasks are held in fields so that onDestroyView can detach their
 * listeners and cancel them.
 */
package yo.host.ui.landscape.card;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.Logger;
import app.text.MemoryFormatter;
import lib.android.ui.view.util.ViewVisibilityUtils;

import rs.lib.mp.event.LibEvent;
import rs.lib.mp.task.ResultTask;
import rs.lib.mp.task.Task2;

import yo.app.R;
import yo.host.ui.landscape.view.LandscapeItem;
import yo.lib.model.landscape.api.common.LandscapeWebClient;
import yo.lib.mp.gl.landscape.model.LandscapeInfo;
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection;
import yo.lib.mp.gl.landscape.model.ServerLandscapeInfo;

/**
 * Shows the likes and downloads counts of a server landscape and lets the user like it.
 */
public final class ServerInfoFragment extends Fragment {

    /**
     * create builds the fragment with the argument that getServerItem requires.
     */
    public static final Factory factory = new Factory(null);
    private final String tag = "ServerInfoFragment";
    /**
     * When non-null, loadServerInfo shows the loaded state without starting a request.
     */
    private ServerLandscapeInfo serverInfo;
    private ViewGroup rootView;
    /**
     * Non-null while a server info request runs. It is cleared by that task's finish listener or
     * by onDestroyView.
     */
    private Task2 loadTask;
    /**
     * Non-null while a like or dislike request runs. onLikeChanged requires it to be null.
     */
    private Task2 likeTask;

    /**
     * rootView is set only in onViewCreated. This finder, and every finder built on it, throws
     * through Intrinsics if called before then.
     */
    private final View findDownloadsSection() {
        ViewGroup viewGroup = this.rootView;
        if (viewGroup != null) {
            View findViewById = viewGroup.findViewById(R.id.downloads);
            return findViewById;
        }
        Intrinsics.throwUninitializedPropertyAccessException("rootView");
        throw null;
    }

    private final TextView findDownloadsCount() {
        View findViewById = findDownloadsSection().findViewById(R.id.downloads_count);
        return (TextView) findViewById;
    }

    private final View findDownloadsLoading() {
        View findViewById = findDownloadsSection().findViewById(R.id.downloads_count_loading);
        return findViewById;
    }

    private final View findLikesSection() {
        ViewGroup viewGroup = this.rootView;
        if (viewGroup != null) {
            View findViewById = viewGroup.findViewById(R.id.likes_section);
            return findViewById;
        }
        Intrinsics.throwUninitializedPropertyAccessException("rootView");
        throw null;
    }

    private final TextView findLikeCount() {
        View findViewById = findLikesSection().findViewById(R.id.like_count);
        return (TextView) findViewById;
    }

    private final View findLikeCountStub() {
        View findViewById = findLikesSection().findViewById(R.id.like_count_stub);
        return findViewById;
    }

    private final View findProgressView() {
        View findViewById = findLikesSection().findViewById(R.id.progress);
        return findViewById;
    }

    private final ToggleButton findLikeButton() {
        ViewGroup viewGroup = this.rootView;
        if (viewGroup != null) {
            View findViewById = viewGroup.findViewById(R.id.like_button);
            return (ToggleButton) findViewById;
        }
        Intrinsics.throwUninitializedPropertyAccessException("rootView");
        throw null;
    }

    /**
     * Every server type other than "native" counts as downloadable. A null type counts too,
     * because areEqual compares nulls without failing.
     */
    private final boolean isDownloadable() {
        return !Intrinsics.areEqual("native", getServerItem().serverType);
    }

    /**
     * Swaps which of the two views shows. true shows the loading indicator in place of the count;
     * false shows the count.
     */
    private final void setDownloadsCountShown(boolean value) {
        ViewVisibilityUtils.setVisible(findDownloadsLoading(), value);
        ViewVisibilityUtils.setVisible(findDownloadsCount(), !value);
    }

    private final void setLikesLoading(boolean value) {
        ViewVisibilityUtils.setVisible(findLikeCount(), !value);
        ViewVisibilityUtils.setVisible(findLikeCountStub(), value);
    }

    /**
     * Both the whole likes section and the toggle itself accept taps, so they are switched
     * together.
     */
    private final void setLikeButtonsClickable(boolean clickable) {
        findLikesSection().setClickable(clickable);
        findLikeButton().setClickable(clickable);
    }

    private final void showLoading() {
        setLikesLoading(true);
        setDownloadsCountShown(true);
        setLikeButtonsClickable(false);
    }

    private final void showLoaded() {
        setLikesLoading(false);
        setDownloadsCountShown(false);
        setLikeButtonsClickable(true);
    }

    /**
     * Reads the item from the arguments on every call and attaches a LandscapeInfo from
     * LandscapeInfoCollection. If none exists for that landscapeId, it creates and registers one,
     * so later lookups of the same id get that instance. Missing arguments or a missing item throw
     * IllegalStateException.
     */
    private final LandscapeItem getServerItem() {
        Bundle arguments = getArguments();
        LandscapeItem item = arguments == null ? null : (LandscapeItem) arguments.getParcelable("item");
        if (item != null) {
            LandscapeInfo info = LandscapeInfoCollection.get(item.landscapeId);
            if (info == null) {
                info = new LandscapeInfo(item.landscapeId);
                LandscapeInfoCollection.put(info);
            }
            item.landscapeInfo = info;
            return item;
        }
        throw new IllegalStateException("Required value was null.");
    }

    /**
     * Handles three cases. If a load is already running, it only re-shows the loading state. If
     * serverInfo is set, it shows the loaded state and redraws at once. Otherwise it starts a
     * LoadServerInfoTask whose finish listener does the redraw.
     */
    private final void loadServerInfo() {
        Logger.log(this.tag, Intrinsics.stringPlus("loadServerInfo: ", getServerItem()));
        if (this.loadTask == null) {
            if (this.serverInfo == null) {
                showLoading();
                final LoadServerInfoTask task = new LoadServerInfoTask();
                task.setItem(getServerItem());
                // The listener runs whether or not the request produced a result. A null result
                // leaves the LandscapeInfo unchanged, and counts read "?" while no server info is
                // stored.
                task.onFinishSignal.add(new Function1<LibEvent, Unit>() {
                    @Override
                    public Unit invoke(LibEvent it) {
                        ServerInfoFragment.this.showLoaded();
                        ServerLandscapeInfo result = task.getResult();
                        if (result != null) {
                            LandscapeInfo info = task.getItem().landscapeInfo;
                            if (info == null) {
                                throw new IllegalStateException("Required value was null.");
                            }
                            // The result is stored on the collection's LandscapeInfo rather than
                            // in this fragment, so another lookup of the same landscapeId finds
                            // it.
                            info.setServerInfo(result);
                            info.invalidateAll();
                        }
                        ServerInfoFragment.this.updateDownloadsSection();
                        // Cleared last so that a later loadServerInfo call can start a new
                        // request.
                        ServerInfoFragment.this.loadTask = null;
                        return Unit.INSTANCE;
                    }
                });
                // Assigned before start(), so a loadServerInfo call made while the task runs takes
                // the loading-only branch.
                this.loadTask = task;
                task.start();
                return;
            }
            showLoaded();
            updateDownloadsSection();
            return;
        }
        showLoading();
    }

    /**
     * A tap anywhere in the likes section flips the toggle. That fires onLikeChecked through the
     * listener set in updateLikesSection.
     */
    private static final void onLikeSectionClick(ServerInfoFragment fragment, View it) {
        fragment.findLikeButton().setChecked(!fragment.findLikeButton().isChecked());
    }

    private static final void onLikeChecked(ServerInfoFragment fragment, CompoundButton buttonView, boolean actuallyLike) {
        fragment.onLikeChanged(actuallyLike);
    }

    /**
     * Requires likeTask to be null. This holds because the section and the button stay unclickable
     * until the previous task's finish listener clears the field.
     */
    private final void onLikeChanged(boolean liked) {
        Logger.log(this.tag, Intrinsics.stringPlus("onLikeChanged: liked=", Boolean.valueOf(liked)));
        if (!(this.likeTask == null)) {
            throw new IllegalStateException("Check failed.");
        }
        // The progress view replaces the button until the server answers. The finish listener
        // reverses these three steps.
        ViewVisibilityUtils.setVisible(findProgressView(), true);
        ViewVisibilityUtils.setVisible(findLikeButton(), false);
        setLikeButtonsClickable(false);
        final LikeTask task = new LikeTask(liked);
        task.setItem(getServerItem());
        task.onFinishSignal.add(new Function1<LibEvent, Unit>() {
            @Override
            public Unit invoke(LibEvent it) {
                ServerLandscapeInfo result = task.getResult();
                if (result != null) {
                    LandscapeInfo info = task.getItem().landscapeInfo;
                    if (info == null) {
                        throw new IllegalStateException("Required value was null.");
                    }
                    // The local liked state follows the requested action. Only the likes count is
                    // taken from the server's reply.
                    if (liked) {
                        info.like();
                    } else {
                        info.disLike();
                    }
                    ServerLandscapeInfo t = info.getServerInfo();
                    if (t == null) {
                        t = new ServerLandscapeInfo();
                    }
                    t.setLikesCount(result.getLikesCount());
                    info.invalidateAll();
                }
                // These steps run even when the request returned nothing, so a request without a
                // result still restores the button.
                ViewVisibilityUtils.setVisible(ServerInfoFragment.this.findProgressView(), false);
                ViewVisibilityUtils.setVisible(ServerInfoFragment.this.findLikeButton(), true);
                ServerInfoFragment.this.setLikeButtonsClickable(true);
                ServerInfoFragment.this.updateLikesSection();
                ServerInfoFragment.this.likeTask = null;
                return Unit.INSTANCE;
            }
        });
        this.likeTask = task;
        task.start();
    }

    private final void updateLikesSection() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            throw new IllegalStateException("Required value was null.");
        }
        if (Build.VERSION.SDK_INT < 23) {
            findLikeButton().setBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_heart_selector));
        }
        LandscapeInfo info = getServerItem().landscapeInfo;
        if (info == null) {
            throw new IllegalStateException("Required value was null.");
        }
        // The listener is detached while setChecked applies the stored liked state. Otherwise
        // redrawing would count as a user toggle and start a LikeTask.
        findLikeButton().setOnCheckedChangeListener(null);
        findLikeButton().setChecked(info.isLiked());
        findLikeButton().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton compoundButton, boolean liked) {
                ServerInfoFragment.onLikeChecked(ServerInfoFragment.this, compoundButton, liked);
            }
        });
        findLikesSection().setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ServerInfoFragment.onLikeSectionClick(ServerInfoFragment.this, view);
            }
        });
        ServerLandscapeInfo serverInfo = info.getServerInfo();
        // Shows "?" until server info is stored; after that, MemoryFormatter formats the stored
        // count.
        String count = serverInfo == null ? "?" : MemoryFormatter.INSTANCE.format(serverInfo.getLikesCount());
        findLikeCount().setText(count);
        Logger.log(this.tag, Intrinsics.stringPlus("updateLikesSection: liked=" + info.isLiked() + ", count=", count));
    }

    /**
     * Redraws the likes section first, then the downloads count and visibility, so every finished
     * load refreshes both sections.
     */
    private final void updateDownloadsSection() {
        updateLikesSection();
        LandscapeInfo info = getServerItem().landscapeInfo;
        if (info == null) {
            throw new IllegalStateException("Required value was null.");
        }
        ServerLandscapeInfo serverInfo = info.getServerInfo();
        ViewGroup viewGroup = this.rootView;
        if (viewGroup != null) {
            View downloads = viewGroup.findViewById(R.id.downloads);
            ViewVisibilityUtils.setVisible(downloads, isDownloadable());
            String count = serverInfo == null ? "?" : MemoryFormatter.INSTANCE.format(serverInfo.getDownloadsCount());
            ((TextView) downloads.findViewById(R.id.downloads_count)).setText(count);
            Logger.log(this.tag, Intrinsics.stringPlus("updateServerInfoSection: downloads=", count));
            return;
        }
        Intrinsics.throwUninitializedPropertyAccessException("rootView");
        throw null;
    }

    /**
     * Stores the root view that every finder searches. It then sets the downloads visibility and
     * starts the load.
     */
    public final void onViewCreated(View view) {
        this.rootView = (ViewGroup) view;
        ViewVisibilityUtils.setVisible(findDownloadsSection(), isDownloadable());
        loadServerInfo();
    }

    /**
     * Listeners are removed before cancel, so no finish listener runs against the destroyed view.
     * Both fields are then cleared so a recreated view can start new tasks.
     */
    @Override
    public void onDestroyView() {
        Task2 likeTask = this.likeTask;
        if (likeTask != null) {
            likeTask.onFinishSignal.removeAll();
            likeTask.cancel();
            this.likeTask = null;
        }
        Task2 task22 = this.loadTask;
        if (task22 != null) {
            task22.onFinishSignal.removeAll();
            task22.cancel();
            this.loadTask = null;
        }
        super.onDestroyView();
    }

    /**
     * A background request that sends a like or a dislike for the item's shortId and keeps the
     * server's ServerLandscapeInfo reply as its result. setItem must be called before start, or
     * getItem throws.
     */
    public static final class LikeTask extends ResultTask<ServerLandscapeInfo> {
        public LandscapeItem item;
        private ServerLandscapeInfo result;
        final boolean liked;

        LikeTask(boolean liked) {
            this.liked = liked;
        }

        public final LandscapeItem getItem() {
            LandscapeItem landscapeItem = this.item;
            if (landscapeItem != null) {
                return landscapeItem;
            }
            Intrinsics.throwUninitializedPropertyAccessException("item");
            throw null;
        }

        @Override
        public ServerLandscapeInfo getResult() {
            return this.result;
        }

        public final void setItem(LandscapeItem landscapeItem) {
            this.item = landscapeItem;
        }

        public void setResult(ServerLandscapeInfo serverLandscapeInfo) {
            this.result = serverLandscapeInfo;
        }

        @Override
        public void doRun() {
            LandscapeWebClient client = new LandscapeWebClient();
            setResult(this.liked ? client.like(getItem().shortId) : client.dislike(getItem().shortId));
        }
    }

    /**
     * Fetches server info for the item's shortId. As with LikeTask, the item must be set before
     * start.
     */
    public static final class LoadServerInfoTask extends ResultTask<ServerLandscapeInfo> {
        public LandscapeItem item;
        private ServerLandscapeInfo result;

        LoadServerInfoTask() {
        }

        public final LandscapeItem getItem() {
            LandscapeItem landscapeItem = this.item;
            if (landscapeItem != null) {
                return landscapeItem;
            }
            Intrinsics.throwUninitializedPropertyAccessException("item");
            throw null;
        }

        @Override
        public ServerLandscapeInfo getResult() {
            return this.result;
        }

        public final void setItem(LandscapeItem landscapeItem) {
            this.item = landscapeItem;
        }

        public void setResult(ServerLandscapeInfo serverLandscapeInfo) {
            this.result = serverLandscapeInfo;
        }

        @Override
        public void doRun() {
            LandscapeWebClient client = new LandscapeWebClient();
            setResult(client.getInfo(getItem().shortId));
        }
    }

    public static final class Factory {
        private Factory() {
        }

        /**
         * Public so the static field initializer can call it, passing null as the marker.
         */
        public Factory(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Stores the item under the "item" key that getServerItem reads. A null item there makes
         * getServerItem throw later.
         */
        public final ServerInfoFragment create(LandscapeItem item) {
            ServerInfoFragment result = new ServerInfoFragment();
            Bundle args = new Bundle();
            args.putParcelable("item", item);
            result.setArguments(args);
            return result;
        }
    }
}
