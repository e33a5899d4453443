/**
 * Exposes FRAMES, a shared constant array of seven int values.
 */
interface FrameTable {
    int[] FRAMES = {0, 1, 2, 3, 4, 5, 22};
}
