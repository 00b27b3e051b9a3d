/*
 * Runnable posted by TagAssignTask once tagging is done. It closes that task's progress dialog and
 * shows a short toast with the count the store returned, followed by the confirmation string.
 */
package com.meldator.corp.copytools.clipboard;

import android.widget.Toast;

import com.meldator.corp.easycopyplus.R;

class TagAssignedNotifier implements Runnable {

    final TagAssignTask task;
    final Integer count;
    
    TagAssignedNotifier(TagAssignTask task, Integer count) {
        this.task = task;
        this.count = count;
    }
    
    @Override
    public void run() {
        task.progressDialog.dismiss();
        Toast.makeText(task.activity.getApplicationContext(), String.valueOf(count) + 
                " " + task.activity.getString(R.string.tag_assigned_confirmation), Toast.LENGTH_SHORT).show();
    }
    
}
