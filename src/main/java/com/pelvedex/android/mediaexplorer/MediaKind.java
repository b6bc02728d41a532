/*
 * Maps each kind of list entry (image, audio, video, directory and none) to its list icon in three
 * color variants. Each constant overrides the three abstract getters with its own R.drawable id.
 * The icon providers choose a getter by color scheme id: 0 plain, 1 black, 5 pastel.
 */
package com.pelvedex.android.mediaexplorer;

/**
 * Package-private, so only classes in this package can use these ids.
 */
enum MediaKind {
    IMAGE {
        @Override
        int getIconRes() {
            return R.drawable.list_listicon_picture;
        }

        @Override
        int getBlackIconRes() {
            return R.drawable.black_list_listicon_picture;
        }

        @Override
        int getPastelIconRes() {
            return R.drawable.pastel_list_listicon_picture;
        }
    },
    AUDIO {
        @Override
        int getIconRes() {
            return R.drawable.list_listicon_music;
        }

        @Override
        int getBlackIconRes() {
            return R.drawable.black_list_listicon_music;
        }

        @Override
        int getPastelIconRes() {
            return R.drawable.pastel_list_listicon_music;
        }
    },
    VIDEO {
        @Override
        int getIconRes() {
            return R.drawable.list_listicon_movie;
        }

        @Override
        int getBlackIconRes() {
            return R.drawable.black_list_listicon_movie;
        }

        @Override
        int getPastelIconRes() {
            return R.drawable.pastel_list_listicon_movie;
        }
    },
    DIRECTORY {
        @Override
        int getIconRes() {
            return R.drawable.list_listicon_folder;
        }

        @Override
        int getBlackIconRes() {
            return R.drawable.black_list_listicon_folder;
        }

        @Override
        int getPastelIconRes() {
            return R.drawable.pastel_list_listicon_folder;
        }
    },
    /**
     * Used by NoneIconProvider, which IconLoader builds for kind 9.
     */
    NONE {
        @Override
        int getIconRes() {
            return R.drawable.list_listicon_nomode;
        }

        @Override
        int getBlackIconRes() {
            return R.drawable.black_list_listicon_nomode;
        }

        @Override
        int getPastelIconRes() {
            return R.drawable.pastel_list_listicon_nomode;
        }
    };

    /**
     * Plain variant, returned by the providers for color scheme 0.
     */
    abstract int getIconRes();
    /**
     * Black variant, returned by the providers for color scheme 1.
     */
    abstract int getBlackIconRes();
    /**
     * Pastel variant, returned by the providers for color scheme 5.
     */
    abstract int getPastelIconRes();
}
