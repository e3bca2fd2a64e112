/** Stand-in for the support library's FragmentTransaction: wraps the framework FragmentTransaction. */
package android.support.v4.app;

public class FragmentTransaction {
    private final android.app.FragmentTransaction transaction;

    FragmentTransaction(android.app.FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    public FragmentTransaction setCustomAnimations(int enter, int exit) {
        transaction.setCustomAnimations(toAnimator(enter), toAnimator(exit));
        return this;
    }

    /**
     * The framework transaction plays animators, not view animations: the framework's fade
     * animations become its fade animators.
     */
    private static int toAnimator(int anim) {
        if (anim == android.R.anim.fade_in) {
            return android.R.animator.fade_in;
        }
        if (anim == android.R.anim.fade_out) {
            return android.R.animator.fade_out;
        }
        return anim;
    }

    /**
     * Remove.
     */
    public FragmentTransaction a(Fragment fragment) {
        transaction.remove(fragment);
        return this;
    }

    /**
     * Add.
     */
    public FragmentTransaction a(int containerViewId, Fragment fragment, String tag) {
        transaction.add(containerViewId, fragment, tag);
        return this;
    }

    /**
     * Replace.
     */
    public FragmentTransaction b(int containerViewId, Fragment fragment, String tag) {
        transaction.replace(containerViewId, fragment, tag);
        return this;
    }

    /**
     * Commit.
     */
    public int a() {
        return transaction.commit();
    }
}
