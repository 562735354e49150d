/*
 * Background thread that calls GameCanvas.loadStep until loadProgress reaches 100; any exception
 * is printed and ends it.
 */
package app.game;

final class LoopThread extends Thread {
    @Override
    public final void run() {
        try {
            while (GameCanvas.loadProgress < 100) {
                GameCanvas.loadStep();
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }

    }
}
