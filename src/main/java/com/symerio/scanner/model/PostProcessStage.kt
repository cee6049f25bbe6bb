/*
 * Names the post-processing stages, declared from Loading to Done.
 */
package com.symerio.scanner.model

enum class PostProcessStage {
    Loading,
    RefineEdges,
    PerspectiveWarp,
    Deskew,
    Dewarp,
    DeepDewarp,
    Restore,
    AutoCrop,
    Enhance,
    Save,
    Done,
}
