/*
 * Builds a floating popup around copied text: a custom LinearLayout container holds the inflated
 * dialog layout, which shows the text, a horizontal row of launcher actions, a star button and a
 * tag picker for the current clip. The constructor wires the listeners, fills the action row and
 * applies the stored background color. Once the container is attached to a window it animates in,
 * and the auto-hide timer starts only when that entry animation ends. Touches cancel a pending
 * hide, and back or an outside touch leaves edit mode first, otherwise animates out. Edits are
 * copied to the clipboard and, when a clip is set, saved on a background thread, which then sends
 * a local broadcast.
 */
package com.meldator.corp.copytools.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldator.corp.copytools.data.Clip;
import com.meldator.corp.copytools.data.ClipStore;
import com.meldator.corp.copytools.data.Tag;
import com.meldator.corp.copytools.launcher.Launcher;
import com.meldator.corp.copytools.launcher.LauncherRegistry;
import com.meldator.corp.copytools.licensing.BaseLicenseActivity;
import com.meldator.corp.copytools.settings.SettingsActivity;
import com.meldator.corp.copytools.utils.CommonUtils;
import com.meldator.corp.copytools.utils.TagSpinner;
import com.meldator.corp.easycopyplus.R;

import java.util.ArrayList;
import java.util.Collection;

public abstract class CopyPopupView {

    private final BackHandlingEditText editText;
    private final TextView textView;
    private final RecyclerView actionsList;
    private final LinearLayout container;
    private final Context context;
    private String text;
    private final ImageButton validateButton;
    private final LinearLayout editLayout;
    /**
     * Guards enterEditMode and exitEditMode so each runs only on a real state change, and decides
     * what back does.
     */
    private boolean isEditing = false;
    private boolean isAnimating = false;
    /**
     * Refreshed from the license check on every rebuildActions call and handed to each launcher
     * when it runs.
     */
    private boolean isPremium = false;
    private final View tagBorder;
    private final ImageButton starButton;
    private final TagSpinner tagChooser;
    /**
     * handler and hideTask form the auto-hide: scheduleAutoHide posts hideTask with a delay, and
     * any touch on the container removes it.
     */
    private final Handler handler;
    private final Runnable hideTask;
    /**
     * May stay null; then starring does nothing, the star and tag views are hidden, and edits are
     * only copied to the clipboard, not saved.
     */
    private Clip clip;
    /**
     * Last applied background color; updateText compares the stored preference against it to skip
     * recoloring when nothing changed.
     */
    private int popupColor;


    public CopyPopupView(Context context, String text) {
        super();
        this.context = context;
        this.text = text;
        // A Handler created this way binds to the calling thread's looper, so postDelayed hides
        // run on that thread.
        handler = new Handler();
        hideTask = new Runnable() {
            @Override
            public void run() {
                animateOut();
            }
        };
        container = new LinearLayout(this.context) {

            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                // Only the down event of the back key is consumed; key-up events and all other
                // keys go through normal dispatch, so one press triggers onBackPressed once.
                if(event.getAction() == KeyEvent.ACTION_UP) {
                    return super.dispatchKeyEvent(event);
                }
                if(event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
                    return super.dispatchKeyEvent(event);
                }
                CopyPopupView.this.onBackPressed();
                return true;
            }

            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                // Any touch inside the popup cancels the pending auto-hide, so the popup stays up
                // once the user interacts with it.
                handler.removeCallbacks(hideTask);
                return super.dispatchTouchEvent(ev);
            }

            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                // Posted rather than run inside onAttachedToWindow, so the animation starts on a
                // later pass of the message loop; revealIn reads the container's position and
                // size.
                post(new Runnable() {
                    @Override
                    public void run() {
                        animateIn();
                    }
                });

            }
        };
        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_OUTSIDE only arrives when the hosting window watches outside touches;
                // such a touch is treated like back.
                if(event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    CopyPopupView.this.onBackPressed();
                    return true;
                }
                return false;
            }
        });
        container.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        container.setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with the container as root attaches the layout as its child and returns the
        // container itself, so the lookups below search the inflated tree.
        View dialogView = inflater.inflate(R.layout.activity_chooser_dialog, container);
        textView = (TextView) dialogView.findViewById(R.id.show_text_view);
        editText = (BackHandlingEditText) dialogView.findViewById(R.id.edit_text_view);
        validateButton = (ImageButton) dialogView.findViewById(R.id.edit_validate);
        starButton = (ImageButton) dialogView.findViewById(R.id.star_button);
        actionsList = (RecyclerView) dialogView.findViewById(R.id.activities_list);
        editLayout = (LinearLayout) dialogView.findViewById(R.id.edit_layout);
        tagChooser = (TagSpinner) dialogView.findViewById(R.id.tag_chooser);
        tagBorder = dialogView.findViewById(R.id.tag_border);
        // setupListeners must run before rebuildActions and applyBackgroundColor, because it
        // installs the ItemListAdapter that both of them cast and use.
        setupListeners();
        rebuildActions();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int fallbackColor = context.getResources().getColor(R.color.popupBackground);
        // The user's chosen background color, defaulting to the popupBackground resource.
        int color = prefs.getInt("copy_popup_bg_color", fallbackColor);
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // No elevation before Lollipop: draw a shadow view above the popup instead
            View shadowView = new View(context);
            shadowView.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    CommonUtils.dpToPx(context, 2)));
            shadowView.setBackgroundResource(R.drawable.above_shadow);
            // Inserted at index 0, which makes the inflated dialog content child 1;
            // applyBackgroundColor and the pre-Lollipop animations rely on those indexes.
            container.addView(shadowView, 0);
        } else {
            applyElevation();
        }
        applyBackgroundColor(color);
    }

    @SuppressLint("NewApi")
    public void applyElevation() {
        // Elevation is 10 dp in pixels times 1.5, e.g. 30 px at a density of 2, where 10 dp is 20
        // px.
        int elevation = CommonUtils.dpToPx(context, 10);
        container.setElevation(elevation * 1.5f);
    }

    public View getContainer() {
        return container;
    }

    private void applyBackgroundColor(int color) {
        popupColor = color;
        // When the shadow view exists, the color goes on the content child instead of the
        // container, so the shadow strip stays uncolored.
        if(container.getChildCount() > 1) {
            container.getChildAt(1).setBackgroundColor(popupColor);
        } else {
            container.setBackgroundColor(popupColor);
        }
        // Pick black or white text, then lower its alpha as far as the contrast allows
        int wantedTextColor = Color.BLACK;
        int lightTextColor = Color.WHITE;
        // Contrast is measured against the fully opaque color, because
        // ColorUtils.calculateContrast requires an opaque background.
        int currentBgColor = ColorUtils.setAlphaComponent(popupColor, 255);
        // White is chosen whenever its contrast ratio with the background exceeds 2.1, else black
        // stays; a pure black background gives 21:1 and so white, pure white gives 1:1 and so
        // black.
        if(ColorUtils.calculateContrast(lightTextColor, currentBgColor) > 2.1) {
            wantedTextColor = lightTextColor;
        }
        // Smallest alpha at which the chosen text still reaches a 4.5:1 ratio, or -1 when even
        // full opacity cannot reach it.
        int alpha = ColorUtils.calculateMinimumAlpha(wantedTextColor, currentBgColor, 4.5f);
        if(alpha > -1) {
            // Alpha has a floor of 0xDD (221): a minimum of 120 becomes 221, while 240 stays 240.
            // With -1 the text keeps full opacity.
            wantedTextColor = ColorUtils.setAlphaComponent(wantedTextColor, alpha / 255f < 0.87f ? 0xDD : alpha);
        }
        ((ItemListAdapter) actionsList.getAdapter()).setTextColor(wantedTextColor);
        textView.setTextColor(wantedTextColor);
        editText.setTextColor(wantedTextColor);
        tagChooser.setSpinnerTextColor(wantedTextColor);
    }

    private void setupListeners() {
        textView.setMovementMethod(new ScrollingMovementMethod());
        editText.setMaxLines(5);
        editText.setHorizontallyScrolling(false);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the keyboard only drops focus; the focus listener below then ends edit
                // mode.
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    v.clearFocus();
                    return true;
                }
                return false;
            }
        });
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    // Posted so edit mode ends after the focus change has finished, not inside the
                    // focus callback.
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            CopyPopupView.this.exitEditMode();
                        }
                    });
                }
            }
        });
        validateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitEditMode();
            }
        });
        starButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starring needs a clip; without one the tap does nothing.
                if(clip == null) {
                    return;
                }
                clip.setStarred(!clip.isStarred());
                starButton.setImageResource(ClipboardHistoryAdapter.getFavoriteIcon(clip.isStarred()));
                starButton.setContentDescription(ClipboardHistoryAdapter.getFavoriteDescription(context, clip.isStarred()));
                // The flag and icon change at once, while the store update and the
                // db_clip_modification broadcast run on a new background thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ClipStore.getInstance(context).updateClip(clip);
                        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
                        manager.sendBroadcast(new Intent("db_clip_modification"));
                    }
                }).start();
            }
        });
        actionsList.setHasFixedSize(true);
        LinearLayoutManager manager = new LinearLayoutManager(context);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);

        actionsList.setLayoutManager(manager);
        actionsList.setAdapter(new ItemListAdapter() {
            @Override
            public void onItemClick(Launcher launcher, int position) {
                // Reads the text field at click time, so launchers see committed edits. Each tap
                // is reported through onAction; EDIT and SET_TAG keep the popup open, and any
                // other action starts the exit animation.
                launcher.launch(context, text, isPremium);
                onAction("POPUP_ACTIONS", "ACTION_" + launcher.getKey());
                if(!"EDIT".equals(launcher.getKey()) && !"SET_TAG".equals(launcher.getKey())) {
                    animateOut();
                }
            }
        });
    }

    /**
     * Reuses the popup for new text. The background is reapplied only if the stored color differs,
     * with the last applied color as the default, so a missing preference changes nothing; then
     * the action row is rebuilt. Edit mode and the clip are left as they are.
     */
    public void updateText(String newText) {
        text = newText;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int color = prefs.getInt("copy_popup_bg_color", popupColor);
        if(color != popupColor) {
            applyBackgroundColor(color);
        }
        rebuildActions();
    }

    private void scheduleAutoHide() {
        // If ChangelogDialog.showInPopup returns true, the popup animates out right away and no
        // timer is set.
        if(ChangelogDialog.showInPopup(context, false, text)) {
            animateOut();
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean hideTimerActive = prefs.getBoolean("copy_popup_timer_active", true);
        if(hideTimerActive) {
            // Delay is stored in seconds, default 3, so 3 becomes a 3000 ms postDelayed.
            int timerTime = prefs.getInt("copy_popup_timer_time", 3);
            handler.postDelayed(hideTask, timerTime * 1000);
        }
    }

    /**
     * Resets both text views to the current text and rebuilds the whole action row in a fixed
     * order: BUY only for non-full users, EDIT, the registry's launchers for this text, ADD, then
     * SETTINGS. Because it rereads the license each time, a license change shows up on the next
     * rebuild.
     */
    private void rebuildActions() {
        textView.setText(text);
        editText.setText(text);
        Collection<Launcher> launchers = new ArrayList<>();
        isPremium = BaseLicenseActivity.isFullUser(context);
        if(!isPremium) {
            Launcher buyLauncher = new Launcher("BUY") {
                @Override
                public void launch(Context context, String text, boolean premium) {
                    // Edit mode is closed first, so a pending edit is committed before the new
                    // screen opens.
                    exitEditMode();
                    Intent intent = new Intent(CopyPopupView.this.context, BuyPopupActivity.class);
                    // Starting an activity from a non-activity context requires NEW_TASK.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("started_from_popup", true);
                    intent.putExtra("copied_text", CopyPopupView.this.text);
                    // copy_mode depends only on whether a clip is set.
                    intent.putExtra("copy_mode", CopyPopupView.this.clip == null ? "ec_dont_save" : "ec_update_and_show");
                    intent.putExtra("source_screen", "COPY_POPUP");
                    CopyPopupView.this.context.startActivity(intent);
                }
            };
            buyLauncher.setIcon(context.getResources().getDrawable(R.drawable.ic_buy));
            buyLauncher.setTitleRes(R.string.main_pref_buy_title);
            launchers.add(buyLauncher);
        }
        Launcher editLauncher = new Launcher("EDIT") {
            @Override
            public void launch(Context context, String text, boolean premium) {
                enterEditMode();
            }
        };
        editLauncher.setIcon(context.getResources().getDrawable(R.drawable.ic_menu_edit));
        editLauncher.setTitleRes(R.string.popup_menu_edit);
        launchers.add(editLauncher);
        launchers.addAll(LauncherRegistry.getOrderedLaunchersFor(context, text));
        Launcher addLauncher = new Launcher("ADD") {
            @Override
            public void launch(Context context, String text, boolean premium) {
                exitEditMode();
                Intent intent = new Intent(CopyPopupView.this.context, SettingsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("started_from_popup", true);
                intent.putExtra("go_to_fragment", "CUSTOM_LAUNCHERS_FRAGMENT_TAG");
                intent.putExtra("copied_text", CopyPopupView.this.text);
                intent.putExtra("copy_mode", CopyPopupView.this.clip == null ? "ec_dont_save" : "ec_update_and_show");
                CopyPopupView.this.context.startActivity(intent);
            }
        };
        addLauncher.setIcon(context.getResources().getDrawable(R.drawable.ic_menu_add));
        addLauncher.setTitleRes(R.string.customlaunchers_add_title);
        launchers.add(addLauncher);
        Launcher settingsLauncher = new Launcher("SETTINGS") {
            @Override
            public void launch(Context context, String text, boolean premium) {
                exitEditMode();
                Intent intent = new Intent(CopyPopupView.this.context, SettingsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("started_from_popup", true);
                intent.putExtra("copied_text", CopyPopupView.this.text);
                intent.putExtra("copy_mode", CopyPopupView.this.clip == null ? "ec_dont_save" : "ec_update_and_show");
                CopyPopupView.this.context.startActivity(intent);
            }
        };
        settingsLauncher.setIcon(context.getResources().getDrawable(R.drawable.ic_menu_settings));
        settingsLauncher.setTitleRes(R.string.popup_menu_settings);
        launchers.add(settingsLauncher);
        ((ItemListAdapter) actionsList.getAdapter()).setItems(launchers);
        // Returns the row to its first item, since the number and order of launchers can change
        // between rebuilds.
        actionsList.scrollToPosition(0);
    }

    /**
     * Shows the clip's tag color as the border.
     */
    private void updateTagBorder() {
        if(clip != null) {
            Tag tag = clip.getTag();
            if(tag != null) {
                tagBorder.setBackgroundColor(tag.getColor());
                return;
            }
        }
        // Fully transparent, so no border shows when there is no clip or the clip has no tag.
        tagBorder.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * A null clip hides starring and tag picking; a non-null clip refreshes the star icon, its
     * accessibility description and the border.
     */
    public void setClip(Clip clip) {
        this.clip = clip;
        updateTagBorder();
        if(clip != null) {
            starButton.setImageResource(ClipboardHistoryAdapter.getFavoriteIcon(this.clip.isStarred()));
            starButton.setContentDescription(ClipboardHistoryAdapter.getFavoriteDescription(context, this.clip.isStarred()));
            starButton.setVisibility(View.VISIBLE);
            tagChooser.setVisibility(View.VISIBLE);
        } else {
            starButton.setVisibility(View.GONE);
            tagChooser.setVisibility(View.GONE);
        }
    }

    /**
     * Swaps the display for the editor: hides the text, star, border and action row, and shows the
     * edit layout with its validate button.
     */
    private void enterEditMode() {
        if(isEditing) {
            return;
        }
        textView.setVisibility(View.GONE);
        starButton.setVisibility(View.GONE);
        editLayout.setVisibility(View.VISIBLE);
        tagBorder.setVisibility(View.GONE);
        validateButton.setVisibility(View.VISIBLE);
        // The cursor moves to the end and the soft keyboard is requested only if focus was
        // actually granted.
        if(editText.requestFocus()) {
            editText.setSelection(editText.getText().length());
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
        if(clip != null) {
            // Tags are reloaded each time edit mode opens, and the clip's current tag is
            // preselected.
            tagChooser.loadTags();
            tagChooser.selectTagById(clip.getTagId());
        }
        actionsList.setVisibility(View.GONE);
        isEditing = true;
    }

    private void exitEditMode() {
        if(!isEditing) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(container.getWindowToken(), 0);
        // The edited text becomes the popup's text, and rebuildActions below resets the display
        // view and the editor to it.
        text = editText.getText().toString();
        editLayout.setVisibility(View.GONE);
        validateButton.setVisibility(View.GONE);
        rebuildActions();
        textView.setVisibility(View.VISIBLE);
        actionsList.setVisibility(View.VISIBLE);
        tagBorder.setVisibility(View.VISIBLE);
        if(clip != null) {
            starButton.setVisibility(View.VISIBLE);
            // The clip takes the new text and the tag selected in the picker before it is saved.
            clip.setText(text);
            clip.setTag(tagChooser.getSelectedTag());
            updateTagBorder();
            // With a clip, the clipboard write passes ec_bypass and the clip is saved here;
            // without one it passes ec_update.
            CommonUtils.copyText(context, text, "ec_bypass");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ClipStore.getInstance(context).saveClip(clip, true);
                    LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
                    manager.sendBroadcast(new Intent("db_clip_modification"));
                }
            }).start();
        } else {
            CommonUtils.copyText(context, text, "ec_update");
        }
        isEditing = false;
    }

    /**
     * Receives a category and type for each action taken, e.g. POPUP_ACTIONS with ACTION_EDIT.
     */
    public abstract void onAction(String category, String type);

    /**
     * Called when the exit animation ends; this class never removes the container from its window.
     */
    public abstract void onDismissed();

    private void onBackPressed() {
        if(isEditing) {
            exitEditMode();
        } else {
            animateOut();
        }
    }

    private void animateIn() {
        // Lollipop and later use a circular reveal. Older versions hide child 0, the shadow strip,
        // grow child 1 from the bottom, and on the end show the shadow again and start the hide
        // timer.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            revealIn();
        } else {
            container.getChildAt(0).setVisibility(View.INVISIBLE);
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.abc_grow_fade_in_from_bottom);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    container.getChildAt(0).setVisibility(View.VISIBLE);
                    scheduleAutoHide();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            container.getChildAt(1).startAnimation(animation);
        }
    }

    @SuppressLint("NewApi")
    private void revealIn() {
        // A reveal needs an attached view; when detached, nothing animates and no auto-hide is
        // scheduled.
        if(!container.isAttachedToWindow()) {
            return;
        }
        // The circle grows from the bottom center to the larger of width and height; a 1080 by 400
        // container at left 0 reveals from x 540 up to radius 1080.
        int cx = (container.getLeft() + container.getRight()) / 2;
        int cy = container.getBottom();
        int max = Math.max(container.getWidth(), container.getHeight());
        Animator animator = ViewAnimationUtils.createCircularReveal(container, cx, cy, 0, max);
        animator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                scheduleAutoHide();
            }
        });
        container.setVisibility(View.VISIBLE);
        animator.start();
    }

    private void animateOut() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            revealOut();
        } else {
            container.getChildAt(0).setVisibility(View.INVISIBLE);
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.abc_shrink_fade_out_from_bottom);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // onDismissed is posted rather than called inside the animation callback.
                    container.post(new Runnable() {
                        @Override
                        public void run() {
                            CopyPopupView.this.onDismissed();
                        }
                    });
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            container.getChildAt(1).startAnimation(animation);
        }
    }

    @SuppressLint("NewApi")
    private void revealOut() {
        // When detached, this returns without animating and without calling onDismissed.
        if(!container.isAttachedToWindow()) {
            return;
        }
        int cx = (container.getLeft() + container.getRight()) / 2;
        int cy = container.getBottom();
        // Shrinks from a radius equal to the width down to 0 at the bottom center, then reports
        // the dismissal.
        int startRadius = container.getWidth();
        Animator animator = ViewAnimationUtils.createCircularReveal(container, cx, cy, startRadius, 0);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                CopyPopupView.this.onDismissed();
            }
        });
        animator.start();
    }
}
