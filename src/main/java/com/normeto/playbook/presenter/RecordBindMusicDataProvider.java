/*
 * Loads the user's background-music choices for RecordBindBgMusicFragment and keeps them up to
 * date by polling. loadBgMusic runs an AsyncTask whose result goes to onCheckAddedMusic. That
 * method rebuilds the shared mMusics list, renders it and, through checkedMusicUpdate, posts
 * checkedRunnable on the fragment's view to load again 5000 ms later. The cycle continues only
 * while the fragment is resumed and each load returns data. stopCheckUpdate ends it by cancelling
 * the task, removing the pending post and detaching the fragment. Selection is kept as flags on
 * the list items, reapplied after every rebuild.
 */
package com.normeto.playbook.presenter;

import android.os.AsyncTask;
import android.view.View;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.api.BackgroundMusicApi;
import com.normeto.playbook.base.BaseActivity;
import com.normeto.playbook.model.BackgroundMusic;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.ui.fragment.RecordBindBgMusicFragment;

import java.util.ArrayList;
import java.util.List;

public class RecordBindMusicDataProvider {
    private RecordBindBgMusicFragment mMusicFragment;
    /**
     * isLoading prevents overlapping loads. isCheckMusicUpdate becomes true once polling is
     * scheduled and is never reset in this class, so later load errors are only printed.
     */
    private boolean isLoading, isCheckMusicUpdate;
    private List<BackgroundMusic> mMusics;
    /**
     * noneMusic is created once and reused, so the "none" entry stays the same object across
     * rebuilds. mSelectedMusic holds the choice to restore after each rebuild.
     */
    private BackgroundMusic noneMusic, mSelectedMusic;
    private BaseActivity mActivity;
    /**
     * The task is kept only so stopCheckUpdate can cancel it.
     */
    private AsyncTask mTask;

    /**
     * This flag is set by stopCheckUpdate and never cleared. After that, checkedMusicUpdate
     * schedules nothing more.
     */
    private boolean isStopUpdate;

    public RecordBindMusicDataProvider(BaseActivity activity) {
        mActivity = activity;
    }

    public void setMusicFragment(RecordBindBgMusicFragment musicFragment) {
        mMusicFragment = musicFragment;
    }

    /**
     * The list is created lazily, and the same instance is cleared and refilled in place on every
     * rebuild.
     */
    private List<BackgroundMusic> getMusics() {
        if (mMusics == null) {
            mMusics = new ArrayList<>();
        }
        return mMusics;
    }

    public void loadBgMusic() {
        if (!isLoading) {
            mTask = new AsyncTask<Void, Exception, BackgroundMusic.BackgroundMusics>() {
                // Set on the background thread when the request throws, and read in onPostExecute
                // to skip rendering.
                boolean error;

                @Override
                protected BackgroundMusic.BackgroundMusics doInBackground(Void... params) {
                    BackgroundMusic.BackgroundMusics backGroundMusics = null;
                    try {
                        UserInfo userInfo = BookApplication.getInstance().getUserManager()
                                .getLocalUser();
                        backGroundMusics = BackgroundMusicApi.getUserBackgroundMusics(userInfo);
                    } catch (Exception e) {
                        error = true;
                        // publishProgress carries the exception to the UI thread, where a dialog
                        // can be shown. doInBackground still returns null.
                        publishProgress(e);
                    }
                    return backGroundMusics;
                }


                @Override
                protected void onProgressUpdate(Exception... values) {
                    Exception exception = values[0];
                    // During polling, errors are printed without any UI. On the first load, the
                    // activity filters the exception, and its action closes the fragment.
                    if (isCheckMusicUpdate) {
                        exception.printStackTrace();
                    } else if (mMusicFragment != null) {
                        mActivity.filterException(exception, new Runnable() {
                            @Override
                            public void run() {
                                mMusicFragment.onBack();
                            }
                        });
                    }
                }

                @Override
                protected void onPostExecute(BackgroundMusic.BackgroundMusics musics) {
                    isLoading = false;
                    // After an error nothing is rendered and checkedMusicUpdate is not called, so
                    // polling stops until something restarts it.
                    if (!error) {
                        onCheckAddedMusic(musics);
                    }
                }
            }.execute();
            isLoading = true;
        }
    }

    public boolean canAddBgMusic() {
        UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();
        return userInfo != null && userInfo.isBookStoreOwner();
    }

    /**
     * Order of entries: the "none" entry, then standard, intro, ending and custom music. If the
     * response or its standard list is null, the cleared, empty list is returned.
     */
    private List<BackgroundMusic> createMusicList(BackgroundMusic.BackgroundMusics backgroundMusic) {
        getMusics().clear();
        List<BackgroundMusic> backgroundMusics;
        if (backgroundMusic == null || backgroundMusic.standardBgM == null) {
            backgroundMusics = mMusics;
        } else {
            UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();
            //无配乐音乐
            if (noneMusic == null) {
                noneMusic = new BackgroundMusic();
                noneMusic.setTitle(mActivity.getString(R.string.none));
            }
            mMusics.add(noneMusic);
            //标准配乐音乐
            if (backgroundMusic.standardBgM != null && !backgroundMusic.standardBgM.isEmpty()) {
                mMusics.addAll(backgroundMusic.standardBgM);
            }
            //专属片头配乐
            if (backgroundMusic.introBgm != null && !backgroundMusic.introBgm.isEmpty()) {
                mMusics.addAll(backgroundMusic.introBgm);
            }
            //专属片尾配乐
            if (backgroundMusic.endingBgm != null && !backgroundMusic.endingBgm.isEmpty()) {
                mMusics.addAll(backgroundMusic.endingBgm);
            }
            String comeFrom = userInfo.getBookStore();
            //专属绘本配乐
            if (backgroundMusic.customBgm != null) {
                for (BackgroundMusic music : backgroundMusic.customBgm) {
                    // Custom entries are kept only if they are non-null and isExist() is true.
                    // Each is labelled with the user's bookstore name when there is one.
                    if (music != null && music.isExist()) {
                        if (comeFrom != null) {
                            music.setComeFrom("来自 " + comeFrom);
                        }
                        mMusics.add(music);
                    }
                }
            }

            //去掉标题中第一个“.”之后的部分
            for (BackgroundMusic music : mMusics) {
                if (music != null) {
                    music.setTitle(filterName(music));
                }
            }

            // Reapplies the remembered selection to the freshly built entries.
            getSelectedMusics(mSelectedMusic);
            backgroundMusics = mMusics;
        }
        return backgroundMusics;
    }

    /**
     * A null music gives the fixed text "无", and a null title gives "". Text from the first dot
     * onward is cut, so "a.b.c" gives "a".
     */
    public static String filterName(BackgroundMusic music) {
        String name;
        if (music != null) {
            name = music.getTitle();
            if (name == null) {
                name = "";
            }
            int index = name.indexOf(".");
            if (index >= 0) {
                name = name.substring(0, index);
            }
        } else {
            name = "无";
        }
        return name;
    }

    /**
     * Items are flagged by equals against selectedMusic. If nothing matches and the list is not
     * empty, the first item is selected (the "none" entry after a rebuild) and playback is
     * stopped. The shared list itself is returned.
     */
    public List<BackgroundMusic> getSelectedMusics(BackgroundMusic selectedMusic) {
        getMusics();
        boolean contain = false;
        for (BackgroundMusic music : mMusics) {
            if (music != null) {
                if (selectedMusic!=null && selectedMusic.equals(music)) {
                    contain = true;
                    music.setIsSelected(true);
                } else {
                    music.setIsSelected(false);
                }
            }
        }
        if (!contain && mMusics.size()>0) {
            BackgroundMusic backgroundMusic = mMusics.get(0);
            backgroundMusic.setIsSelected(true);
            if (mMusicFragment != null) {
                mMusicFragment.stopPlay();
            }
        }
        return mMusics;
    }

    private void renderView(List<BackgroundMusic> musics) {
        if (mMusicFragment != null) {
            mMusicFragment.renderList(musics);
        }
    }

    /**
     * Removing before posting leaves at most one pending poll. The post lives on the fragment's
     * view, so it goes away with that view.
     */
    public void checkedMusicUpdate() {
        if (mMusicFragment != null) {
            View layout = mMusicFragment.getView();
            if (!isStopUpdate && layout != null && mMusicFragment.isResumed()) {
                isCheckMusicUpdate = true;
                layout.removeCallbacks(checkedRunnable);
                layout.postDelayed(checkedRunnable, 5000);
            }
        }
    }

    private Runnable checkedRunnable = new Runnable() {
        @Override
        public void run() {
            loadBgMusic();
        }
    };

    /**
     * Nothing is rendered and no new poll is scheduled when the data is null or the fragment is
     * not resumed, which ends the polling chain.
     */
    private void onCheckAddedMusic(BackgroundMusic.BackgroundMusics musics) {
        if (musics != null) {
            if (mMusicFragment != null && mMusicFragment.isResumed()) {
                renderView(createMusicList(musics));
                checkedMusicUpdate();
            }
        }
    }

    /**
     * The fragment is nulled last, after its view has been used to remove the pending poll.
     */
    public void stopCheckUpdate() {
        isStopUpdate = true;
        if (mTask != null) {
            mTask.cancel(true);
        }
        if (mMusicFragment != null) {
            View layout = mMusicFragment.getView();
            if (layout != null) {
                layout.removeCallbacks(checkedRunnable);
            }
        }
        mMusicFragment = null;
    }

    /**
     * Saves the choice for later rebuilds and flags it in the current list right away.
     */
    public void setSelectedMusic(BackgroundMusic music) {
        mSelectedMusic = music;
        getSelectedMusics(mSelectedMusic);
    }

}
