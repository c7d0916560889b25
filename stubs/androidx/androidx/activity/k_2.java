/*
 * Stand-in for the R8-named Runnable that androidx's PreferenceGroupAdapter posts to rebuild its
 * rows.
 */
package androidx.activity;

public final class k_2 implements Runnable {

    private final Runnable rebuild;

    public k_2(Runnable rebuild) {
        this.rebuild = rebuild;
    }

    @Override
    public void run() {
        rebuild.run();
    }
}
