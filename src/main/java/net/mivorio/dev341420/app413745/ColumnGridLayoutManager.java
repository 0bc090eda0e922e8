package net.mivorio.dev341420.app413745;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A drop in replacement for GridLayoutManager that picks its number of columns
 * from the width of the attached RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
   {
      /**
       * Weak, so the manager does not keep the view alive after detach. It is cleared in
       * onDetachedFromWindow.
       */
      protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
      /**
       * Mirrors the last value passed to setSpanCount.
       */
      protected int spanCount;
      /**
       * The span count given to the constructor. Each recalculation starts from it, so a count
       * that was picked is not the base of the next one.
       */
      private final int baseSpanCount;

      protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener
         {
            private RecyclerView recyclerView;

            public SpanCountUpdater(RecyclerView recyclerView)
               {
               this.recyclerView = recyclerView;
               }

            @SuppressWarnings("deprecation")
            @Override
            public final void onGlobalLayout()
               {
               // Removed before use, so the listener fires only once. Below API 16 only the
               // deprecated name exists.
               if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                  this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
               else
                  this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
               GridLayoutManager layoutManager = (GridLayoutManager)this.recyclerView.getLayoutManager();
               // Goes through the overridden setSpanCount, which also updates the field.
               layoutManager.setSpanCount(calculateSpanCount(baseSpanCount));
               }
         }

      public ColumnGridLayoutManager(Context context, int spanCount)
         {
         super(context, spanCount);
         baseSpanCount = spanCount;
         }

      protected final int calculateSpanCount(int spanCount)
         {
         RecyclerView recyclerView = recyclerViewRef.get();
         if (recyclerView == null)
            {
            return spanCount;
            }

         if (recyclerView.getWidth() == 0)
            {
            // Not laid out yet; recalculate once the layout pass is done
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return spanCount;
            }

         Context currentContext = recyclerView.getContext();
         if (DisplayUtils.isAutoColumnsEnabled(currentContext))
            {
            // Target column width = screen width / current span. Example: screen 1080, span 2
            // gives target 540. For width 2160, spans 2, 3, 4, 5 give diffs 540, 180, 0, 108, so
            // the search stops at 5 and picks 4.
            int bestSpanCount = spanCount, colWidth = recyclerView.getWidth(), screenWidth = DisplayUtils.getScreenWidth(currentContext),
               avgColumnsWidth = screenWidth / spanCount, best = Integer.MAX_VALUE, lastMinus = Integer.MAX_VALUE;

            // Try up to 9 span counts, keeping the one whose column width is closest to the target
            for (int i = spanCount; i < spanCount + 9; i++)
               {
               int testColumnWidth = colWidth / i;
               int diff = Math.abs(testColumnWidth - avgColumnsWidth);
               if (diff < best)
                  {
                  best = diff;
                  bestSpanCount = i;
                  }
               else if (diff > lastMinus)
                  break;
               lastMinus = diff;
               }
            return bestSpanCount;
            }

         return spanCount;
         }

      @Override
      public void onAttachedToWindow(RecyclerView view)
         {
         super.onAttachedToWindow(view);
         recyclerViewRef = new WeakReference<>(view);
         // Recomputed on every attach, because the new view may differ in width.
         setSpanCount(calculateSpanCount(baseSpanCount));
         }

      @Override
      public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
         {
         super.onDetachedFromWindow(view, recycler);
         recyclerViewRef = new WeakReference<>(null);
         }

      @Override
      public void setSpanCount(int spanCount)
         {
         super.setSpanCount(spanCount);
         this.spanCount = spanCount;
         }
   }
