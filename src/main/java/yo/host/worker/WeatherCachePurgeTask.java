/*
 * Background task that deletes stale .json weather cache files, judged by their last-modified
 * time. WeatherCachePurgeWorker starts it and completes its work when the task's finish signal
 * fires. doRun does nothing when the cache folder is missing or cannot be listed.
 */
package yo.host.worker;

import java.io.File;

import app.weather.WeatherManager;
import rs.lib.mp.Logger;
import rs.lib.mp.task.ThreadTask;

public final class WeatherCachePurgeTask extends ThreadTask {
   public static final WeatherCachePurgeTask.Companion Companion = new WeatherCachePurgeTask.Companion();

   private static final boolean isJsonFile(File file) {
      String name = file.getName();
      return name.endsWith(".json");
   }

   @Override
   public void doRun() {
      Logger.logIfEnabled("WeatherCachePurgeTask", "doRun");
      File folder = new File(WeatherManager.Companion.getCacheFolder());
      if(folder.exists()) {
         // listFiles returns null when the path is not a directory or an I/O error occurs, which
         // the next check covers.
         File[] files = folder.listFiles(candidate -> isJsonFile(candidate));
         if(files != null) {
            Logger.logDebug("WeatherCachePurgeTask", "run: " + files.length + " files found");
            int index = 0;
            int lastIndex = files.length - 1;
            // An empty listing gives lastIndex -1 and skips the loop. Otherwise the loop visits
            // indexes 0 through lastIndex once each, stopping once next passes lastIndex.
            if(lastIndex >= 0) {
               while(true) {
                  int next = index + 1;
                  // The clock is read again for each file. A file whose lastModified returns 0
                  // counts as very old.
                  File file = files[index];
                  // Files older than one week are removed
                  if(System.currentTimeMillis() - file.lastModified() > 604800000L) {
                     file.delete();
                     Logger.logDebug("WeatherCachePurgeTask", "run: removing " + file.getName());
                  }

                  if(next > lastIndex) {
                     break;
                  }

                  index = next;
               }
            }
         }
      }

   }

   public static final class Companion {
      private Companion() {
      }
   }
}
