// Stand-in for the gallery library's task listener whose users implement onTaskComplete(); as a
// TaskCallback it runs onTaskComplete() on completion.
package com.appmobileplus.gallery.task.callback;

public abstract class OnTaskCompleteListener implements TaskCallback {
	public abstract void onTaskComplete();

	@Override
	public void onComplete() {
		onTaskComplete();
	}
}
