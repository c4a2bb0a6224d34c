// Stand-in for the gallery library's task callback, run when a MediaActions task is done.
package com.appmobileplus.gallery.task.callback;

public interface TaskCallback {
	void onComplete();
}
