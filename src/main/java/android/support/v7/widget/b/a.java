package android.support.v7.widget.b;

import android.support.v7.f.f;
import android.support.v7.widget.bc;

/**
 * Each override forwards its arguments unchanged, but the method letters differ between the two
 * sides, so keep this pairing as written.
 */
public abstract class a<T2> extends f.b<T2> {
    final bc.a a;

    public a(bc.a callback) {
        a = callback;
    }

    @Override
    public void a(int position, int count) {
        a.c(position, count);
    }

    @Override
    public void b(int position, int count) {
        a.d(position, count);
    }

    @Override
    public void c(int fromPosition, int toPosition) {
        a.b(fromPosition, toPosition);
    }

    @Override
    public void d(int position, int count) {
        a.a(position, count);
    }
}
