/*
 * Lazily created singleton that holds the registered renderer creators for the whole process.
 */
package com.welvelix.common.ad.mopub;

import java.util.ArrayList;
import java.util.List;

/**
 * 保存创建AdRenderer的creator.
 */
public class MopubAdRenderCreatorController {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    public static volatile MopubAdRenderCreatorController gInstance;

    public static MopubAdRenderCreatorController getInstance() {
        if (gInstance == null) {
            synchronized (MopubAdRenderCreatorController.class) {
                if (gInstance == null) {
                    gInstance = new MopubAdRenderCreatorController();
                }
            }
        }

        return gInstance;
    }

    public List<MopubAdRenderCreator> mRendererCreators = new ArrayList<>();
}
