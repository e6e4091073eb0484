package yo.lib.gl.town.street;

import app.landscape.region.context.LandscapeContext;
import app.load.armature.ArmatureCollectionLoadTask;
import app.load.armature.ArmatureFactoryCollection;
import rs.lib.mp.display.SpriteTree;
import rs.lib.mp.display.SpriteTreeDiskLoadTask;
import rs.lib.mp.task.ParentTask;
import rs.lib.mp.task.TaskEvent;

/**
 * Loads what the actors of the classic town are drawn with: the actors' sprite tree (people's
 * parts, vehicles, train vans, ghosts) and the skeletons of men, women, cats, dogs and the steam engine.
 */
public class ClassicTownActorsPreloadTask extends ParentTask {
	public static final String ACTORS_PATH = "landscape/share/town/actors";
	public static final String SKELETONS_PATH = "landscape/share/town";
	public static final String[] SKELETONS = new String[] { "man", "woman", "cat", "dog", "train_collection_skeleton" };

	private final SpriteTreeDiskLoadTask treeTask;
	private final ArmatureCollectionLoadTask skeletonsTask;
	public SpriteTree spriteTree;
	public ArmatureFactoryCollection armatureFactoryCollection;

	public ClassicTownActorsPreloadTask(LandscapeContext context) {
		setName("ClassicTownActorsPreloadTask");
		this.treeTask = new SpriteTreeDiskLoadTask(context.renderer, ACTORS_PATH, 4);
		this.skeletonsTask = new ArmatureCollectionLoadTask(SKELETONS_PATH);
		this.skeletonsTask.addSkeletons(SKELETONS, 1f);
		// The landscape shows without its people when their art fails to load.
		add(this.treeTask, true, ParentTask.PARALLEL);
		add(this.skeletonsTask, true, ParentTask.PARALLEL);
	}

	@Override
	public void doFinish(TaskEvent e) {
		super.doFinish(e);
		if (!isSuccess()) {
			return;
		}
		this.spriteTree = this.treeTask.getTree();
		if (this.spriteTree == null || !this.skeletonsTask.isSuccess()) {
			return;
		}
		this.armatureFactoryCollection = this.skeletonsTask.result;
		this.armatureFactoryCollection.setSpriteTree(this.spriteTree);
	}
}
