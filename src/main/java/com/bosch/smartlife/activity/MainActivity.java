/*
 * Hosts the app's four main tabs as fragments inside R.id.fragment_main. It keeps the bottom bar,
 * the shown fragment and a local favorites cache in step. Tab changes come from three places: the
 * "selected" intent extra at start, bottom bar taps through onChange, and MineFragment messages
 * through mHandler. All of them end in setSelectedItem. The Skill and Content tabs open only when
 * CurrentUser reports a TaoBao binding, and at creation the server's music like-list is mirrored
 * into the FavoriteCache table.
 */
package com.bosch.smartlife.activity;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.bosch.smartlife.CurrentUser;
import com.bosch.smartlife.DataBase.SmartSoundDatabaseHelper;
import com.bosch.smartlife.R;
import com.bosch.smartlife.control.BottomBar;
import com.bosch.smartlife.control.MessageDialog;
import com.bosch.smartlife.data.FavoriteListResult;
import com.bosch.smartlife.data.FavoriteResult;
import com.bosch.smartlife.fragment.ContentFragment;
import com.bosch.smartlife.fragment.HomeFragment;
import com.bosch.smartlife.fragment.MineFragment;
import com.bosch.smartlife.fragment.SkillFragment;
import com.bosch.smartlife.tools.SystemTools;
import com.bosch.smartlife.webInterface.HttpHelper;
import com.bosch.smartlife.webInterface.WebAPI;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ImmersiveActivity implements BottomBar.OnSelectedItemChanged {

    /**
     * Message codes that MineFragment can post through the handler it gets in setSelectedItem;
     * other codes are ignored.
     */
    public static final int MSG_GOTO_HOME = 1;
    public static final int MSG_GOTO_MINE = 2;

    /**
     * Request code checked in onActivityResult, where a RESULT_OK reply with action "logout"
     * returns the user to LoginActivity.
     */
    private static final int REQUEST_SETTING = 1;

    private ContentFragment contentFragment;
    private SkillFragment skillFragment;
    private HomeFragment homeFragment;
    private MineFragment mineFragment;

    /**
     * The fragment now shown; setSelectedItem hides it before showing the next one.
     */
    private Fragment curFragment;
    private BottomBar bottomBar;

    /**
     * These requests do not come from a bar tap, so both the fragment and the bar highlight are
     * moved here.
     */
    private Handler mHandler = new Handler(message -> {
        if (message.what == MSG_GOTO_HOME) {
            setSelectedItem(BottomBar.FCB_ITEM_HOME);
            bottomBar.setSelected(BottomBar.FCB_ITEM_HOME);
        } else if (message.what == MSG_GOTO_MINE) {
            setSelectedItem(BottomBar.FCB_ITEM_MINE);
            bottomBar.setSelected(BottomBar.FCB_ITEM_MINE);
        }
        return false;
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Runs before bottomBar is looked up, which works because setSelectedItem only touches
        // fragments; Home is the default when the extra is absent.
        setSelectedItem(getIntent().getIntExtra("selected", BottomBar.FCB_ITEM_HOME));
        bottomBar = findViewById(R.id.bottomBar);
        bottomBar.setOnSelectedItemChanged(this);

        syncFavorite();
    }

    private void syncFavorite() {
        JSONObject content = new JSONObject();
        try {
            content.put("deviceId", SystemTools.getUniqueId(this));
            content.put("type", "music");
            content.put("pageIndex", 1);
            // One page of up to 5000 entries, so a list within that size arrives in a single
            // reply.
            content.put("pageSize", 5000);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpHelper
                .create(WebAPI.GetAbleAPI("/speaker/func/likeList"))
                .fillReuslt(new FavoriteListResult())
                .onComplete(result -> {
                    FavoriteListResult likeResult = (FavoriteListResult)result;
                    // Only a successful reply rewrites the cache; on failure the existing rows
                    // stay as they were.
                    if (likeResult.isSuccess()) syncDatabase(likeResult);
                })
                .postAsync(content);
    }

    /**
     * Uses one timestamp as a generation mark. Each listed contentId gets the new ts, and any
     * contentId not yet cached is inserted. Every row left without that ts is then deleted.
     * Example: the cache holds A and B and the server returns B and C; B is updated, C is
     * inserted, and A keeps its old ts and is removed.
     */
    private void syncDatabase(FavoriteListResult result) {
        Long ts = System.currentTimeMillis();
        List<FavoriteResult> favoriteLists = result.getData();
        SQLiteDatabase db = new SmartSoundDatabaseHelper(this).getWritableDatabase();

        for (FavoriteResult favorite : favoriteLists) {
            ContentValues values = new ContentValues();
            values.put("ts", ts);
            // update returns the matched row count, so 0 means this contentId is not cached yet.
            int updateRows = db.update(
                    "FavoriteCache",
                    values,
                    "contentId=?",
                    new String[]{favorite.getId()}
                    );
            if (updateRows == 0) {
                values.put("contentId", favorite.getId());
                db.insert("FavoriteCache",null, values);
            }
        }

        // Must run after the loop; with an empty server list no row carries ts, so the whole table
        // is cleared.
        db.execSQL("delete from FavoriteCache where ts <> ?", new Object[]{ts});
        db.close();
    }

    /**
     * Does all of its work in one transaction: it hides the current fragment, adds the target on
     * first use, then shows it and commits. Fragments added once are afterwards only hidden or
     * shown, so they keep their state between switches.
     */
    private void setSelectedItem(int pos) {
        FragmentTransaction trc = getSupportFragmentManager().beginTransaction();
        if (curFragment != null) {
            trc.hide(curFragment);
        }
        if (pos == BottomBar.FCB_ITEM_HOME) {
            if (homeFragment == null) {
                homeFragment = new HomeFragment();
                trc.add(R.id.fragment_main, homeFragment);
            }
            curFragment = homeFragment;
        } else if (pos == BottomBar.FCB_ITEM_SKILL) {
            if (skillFragment == null) {
                skillFragment = new SkillFragment();
                trc.add(R.id.fragment_main, skillFragment);
            }
            curFragment = skillFragment;
        } else if (pos == BottomBar.FCB_ITEM_CONTENT) {
            if (contentFragment == null) {
                contentFragment = new ContentFragment();
                trc.add(R.id.fragment_main, contentFragment);
            } else if (!contentFragment.isDetached()) {
                contentFragment.update();
            }
            curFragment = contentFragment;
        } else if (pos == BottomBar.FCB_ITEM_MINE) {
            if (mineFragment == null) {
                mineFragment = new MineFragment();
                mineFragment.setParentHandler(mHandler);
                trc.add(R.id.fragment_main, mineFragment);
            }
            curFragment = mineFragment;
        }

        trc.show(curFragment);
        trc.commit();
    }

    private void gotoSkill() {
        MainActivity activity = this;
        // The binding check answers through a callback with a status, and the tab switches only on
        // the bound status.
        CurrentUser.withTaoBaoBind(this, (status, msg) -> {
            // The dialog cannot be cancelled; confirming moves both the fragment and the bar
            // highlight to Mine.
            if (status == CurrentUser.BIND_STATUS_UNBIND) {
                MessageDialog.create(activity, R.string.taobao_bind_tip)
                        .onConfirm(() -> {
                            activity.setSelectedItem(BottomBar.FCB_ITEM_MINE);
                            activity.bottomBar.setSelected(BottomBar.FCB_ITEM_MINE);
                        })
                        .disableCancel()
                        .show();
            } else if (status == CurrentUser.BIND_STATUS_BINDED) {
                activity.setSelectedItem(BottomBar.FCB_ITEM_SKILL);
            } else {
                // Any other status shows a tip and leaves the current tab unchanged.
                activity.showTip(R.string.bind_taobao_unknown);
            }
        });
    }

    private void gotoContent() {
        MainActivity activity = this;
        CurrentUser.withTaoBaoBind(this, (status, msg) -> {
            if (status == CurrentUser.BIND_STATUS_UNBIND) {
                MessageDialog.create(activity, R.string.taobao_bind_tip)
                        .onConfirm(() -> {
                            activity.setSelectedItem(BottomBar.FCB_ITEM_MINE);
                            activity.bottomBar.setSelected(BottomBar.FCB_ITEM_MINE);
                        })
                        .disableCancel()
                        .show();
            } else if (status == CurrentUser.BIND_STATUS_BINDED) {
                activity.setSelectedItem(BottomBar.FCB_ITEM_CONTENT);
            } else {
                activity.showTip(R.string.bind_taobao_unknown);
            }
        });
    }

    /**
     * Called by the bottom bar with the tapped tab; every position other than Skill and Content
     * switches at once.
     */
    public void onChange(int position) {
        if (position == BottomBar.FCB_ITEM_SKILL) {
            gotoSkill();
        } else if (position == BottomBar.FCB_ITEM_CONTENT) {
            gotoContent();
        } else {
            setSelectedItem(position);
        }
    }

    @Override
    @SuppressLint("MissingSuperCall")
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) return;
        if (requestCode == REQUEST_SETTING) {
            String action = data.getStringExtra("action");
            if ("logout".equals(action)) {
                startActivity(new Intent(this, LoginActivity.class));
                this.finish();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Refreshes content only while the Content tab is the visible one.
        if (curFragment == contentFragment) {
            contentFragment.update();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Sends the task to the background instead of finishing, so the tabs keep their state;
            // returning true stops the default back handling.
            moveTaskToBack(false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
