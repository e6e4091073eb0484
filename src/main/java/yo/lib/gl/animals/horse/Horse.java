package yo.lib.gl.animals.horse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.landscape.LandscapeView;
import app.timeline.MovieClipVectorSource;
import app.timeline.TrackStack;

import lib.core.display.actor.WalkingActor;

import rs.lib.mp.display.MovieClip;
import rs.lib.mp.display.TextureAtlas;
import rs.lib.mp.display.TextureRegion;

/**
 * A walking farm animal: role 0 is a horse, role 1 a cow. Its tracks (walk_left, graze_left,
 * start_walk_left ...) are drawn facing left.
 */
public class Horse extends WalkingActor {
    public static final int ROLE_HORSE = 0;
    public static final int ROLE_COW = 1;

    private final int role;

    public Horse(LandscapeView landscapeView, int role, MovieClip[] tracks) {
        super(landscapeView, new TrackStack(tracks));
        this.role = role;
        setMcDirection(1);
        name = role == ROLE_HORSE ? "horse" : "cow";
    }

    public final int getRole() {
        return role;
    }

    /**
     * Builds one movie clip per track from the role's atlas: regions named after the track and
     * ending with the frame number (e.g. "graze_left0001") make the frames of that track, in the
     * atlas' numeric order.
     */
    public static MovieClipVectorSource createHorseSource(int role, TextureAtlas atlas) {
        Map<String, List<TextureRegion>> tracks = new LinkedHashMap<>();
        for (String regionName : atlas.getRegionNamesByPrefix("")) {
            String trackName = regionName.replaceAll("[_-]?\\d+$", "");
            TextureRegion region = atlas.getTextureRegion(regionName);
            if (region == null) continue;
            List<TextureRegion> frames = tracks.get(trackName);
            if (frames == null) {
                frames = new ArrayList<>();
                tracks.put(trackName, frames);
            }
            frames.add(region);
        }
        MovieClip[] clips = new MovieClip[tracks.size()];
        int i = 0;
        for (Map.Entry<String, List<TextureRegion>> entry : tracks.entrySet()) {
            MovieClip clip = new MovieClip(entry.getValue().toArray(new TextureRegion[0]));
            clip.name = entry.getKey();
            clips[i++] = clip;
        }
        return new MovieClipVectorSource(clips);
    }
}
