// Stand-in for the gallery library's task listener whose users implement onComplete().
package com.appmobileplus.gallery.task.listener;

import com.appmobileplus.gallery.task.callback.TaskCallback;

public interface OnTaskCompleteListener extends TaskCallback {
}
