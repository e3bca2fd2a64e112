/** Stand-in for the support library's RecyclerView: a GridView with the holder-based adapter the app calls. */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import java.util.Map;
import java.util.WeakHashMap;

public class RecyclerView extends GridView {

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLayoutManager(GridLayoutManager layout) {
        setNumColumns(layout.spanCount);
    }

    /**
     * The adapter: a() count, a(parent, type) creates a holder, a(holder, position) binds it.
     */
    public abstract static class a_2 extends BaseAdapter {
        // The item views' tags belong to the app, so the holders are kept here.
        private final Map<View, v> holders = new WeakHashMap<View, v>();

        public abstract int a();

        public abstract v a(ViewGroup parent, int viewType);

        public abstract void a(v holder, int position);

        /**
         * The item id: none.
         */
        public long b(int position) {
            return -1;
        }

        @Override
        public int getCount() {
            return a();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return b(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            v holder = convertView != null ? holders.get(convertView) : null;
            if (holder == null) {
                holder = a(parent, getItemViewType(position));
                holders.put(holder.a, holder);
            }
            a(holder, position);
            return holder.a;
        }
    }

    /**
     * The view holder; a is the item view.
     */
    public abstract static class v {
        public final View a;

        public v(View itemView) {
            a = itemView;
        }
    }
}
