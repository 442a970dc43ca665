package com.garlavo.android.snlive.ui.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

/**
 * 循环显示的CoverFlow
 */
public class CircleCoverFlow extends Gallery
{
  /**
   * A child centred exactly on the middle is drawn at 1 + MAX_ZOOM = 1.6 times its size. The
   * middle hit rect in CoverFlowHelper is enlarged by the same factor.
   */
  private final float MAX_ZOOM = 0.6f;
  private CoverFlowHelper mCoverFlowHelper;
  private CircleCoverFlowAdapter mCoverFlowAdapter;
  private OnItemSelectedListener mCoverFlowSelectedListener;
  private OnItemClickListener mCoverFlowClickListener;
  
  private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener()
  {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
      if(mCoverFlowClickListener != null && mCoverFlowAdapter != null)
      {
        // Gallery positions run over the wrapped range up to Integer.MAX_VALUE. The modulo maps
        // them back to 0..actualCount-1; for example, position 1073741827 with 5 items is reported
        // as 2.
        mCoverFlowClickListener.onItemClick(parent, view, position % mCoverFlowAdapter.getActualCount(), id);
      }
    }
  };
  
  private final AdapterView.OnItemSelectedListener mOnItemSelectedListener = new AdapterView.OnItemSelectedListener()
  {
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
      if(mCoverFlowSelectedListener != null)
      {
        // Same mapping as for clicks, so listeners only ever see actual item indexes.
        mCoverFlowSelectedListener.onItemSelected(parent, view, position % mCoverFlowAdapter.getActualCount(), id);
      }
    }
  
    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
      if(mCoverFlowSelectedListener != null)
      {
        mCoverFlowSelectedListener.onNothingSelected(parent);
      }
    }
  };
  /**
   * Cached by onSizeChanged and read for every child on every draw.
   */
  private int mCoveflowCenterX;
  
  public CircleCoverFlow(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    
    initComponent();
  }
  
  public void setAdapter(BaseAdapter adapter)
  {
    // Wraps the adapter so its items repeat. The selection then jumps to the middle of the huge
    // range so the user can scroll a long way in either direction.
    super.setAdapter(mCoverFlowAdapter = new CircleCoverFlowAdapter(adapter));
    runToDefaultPosition();
  }
  
  /**
   * Do not set a SpinnerAdapter!
   *
   * @see #setAdapter(BaseAdapter adapter)
   */
  @Override
  @Deprecated
  public void setAdapter(SpinnerAdapter adapter)
  {
    // Bypasses the wrapping adapter: positions are not circular, and mCoverFlowAdapter is left
    // unchanged.
    super.setAdapter(adapter);
  }
  
  /**
   * Do not set a OnItemClickListener!
   *
   * @see #setOnItemClickListener(com.garlavo.android.snlive.ui.widget.CircleCoverFlow.OnItemClickListener)
   */
  @Override
  @Deprecated
  public void setOnItemClickListener(AdapterView.OnItemClickListener listener)
  {
    // initComponent installs the forwarding listener through this overload. Calling it from
    // outside replaces that listener, and the CircleCoverFlow listener stops receiving calls.
    super.setOnItemClickListener(listener);
  }
  
  /**
   * Do not set a OnItemSelectedListener!
   *
   * @see #setOnItemSelectedListener(com.garlavo.android.snlive.ui.widget.CircleCoverFlow.OnItemSelectedListener)
   */
  @Override
  @Deprecated
  public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener)
  {
    // Same as the click overload: replacing this listener disconnects the CircleCoverFlow
    // selection listener.
    super.setOnItemSelectedListener(listener);
  }
  
  public void setOnItemSelectedListener(CircleCoverFlow.OnItemSelectedListener listener)
  {
    mCoverFlowSelectedListener = listener;
  }
  
  public void setOnItemClickListener(CircleCoverFlow.OnItemClickListener listener)
  {
    mCoverFlowClickListener = listener;
  }
  
  /**
   * The position is in the wrapped range, not an actual item index.
   */
  public void setDefaultSelection(int position)
  {
    setSelection(position);
  }
  
  public void setDefaultSelection(int position, boolean animate)
  {
    setSelection(position, animate);
  }
  
  public BaseAdapter getActualAdapter()
  {
    // Requires setAdapter(BaseAdapter) first, since mCoverFlowAdapter is null until then.
    return mCoverFlowAdapter.getActualAdapter();
  }

  private int getCenterOfCoverflow()
  {
    // Horizontal centre of the content area. For example, width 800 with padding 20 left and 40
    // right gives 740 / 2 + 20 = 390.
    return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
  }
  
  private static int getCenterOfView(View view)
  {
    return view.getLeft() + view.getWidth() / 2;
  }

  @Override
  protected boolean getChildStaticTransformation(View child, Transformation t)
  {
    t.clear();
    t.setTransformationType(Transformation.TYPE_MATRIX);

    // Calculate the distance of the view center to the center of the Coverflow
    int childCenter = getCenterOfView(child);
    // A signed pixel offset: negative left of centre, positive right.
    int centerOffset = childCenter - mCoveflowCenterX;
    
    transformItemChild(child, t, centerOffset);
    // Returning true makes Gallery apply t when drawing this child.
    return true;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh)
  {
    // Recomputed on each size change because the per-child transform reads only this cached value.
    mCoveflowCenterX = getCenterOfCoverflow();
    // The hit rects are rebuilt for the new size on the next touch.
    mCoverFlowHelper = null;
    super.onSizeChanged(w, h, oldw, oldh);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int pointToPosition(int x, int y)
  {
    // With no children there is no item to hit.
    if(getChildCount() == 0)
    {
      return INVALID_POSITION;
    }
    // Built from the children present at that moment, and built again once their count or the
    // view's size has changed.
    if(mCoverFlowHelper == null || mCoverFlowHelper.mChildCount != getChildCount())
    {
      mCoverFlowHelper = new CoverFlowHelper();
    }

    return mCoverFlowHelper.getPositionOffset(x, y);
  }
  
  /**
   * Uses the layout params width and height, so they must be fixed pixel sizes. For example, with
   * width 200: offset 0 gives scale 1.6 and no shift; offset 100 gives scale 1.3 and shift 30;
   * offset 200 or more gives scale 1 and shift ±60.
   */
  private void transformItemChild(View child, Transformation t, float centerOffset)
  {
    int childHeight = child.getLayoutParams().height;
    // FIXME 这里这样写是假设每个子项的width相等。
    int childWidth = child.getLayoutParams().width;
    float OFFSET_X = childWidth * MAX_ZOOM / 2; // 在不改变的区域中, 最大时translate的X轴距离
    float scale = 1;
    float translateX = 0;
    float absOffset = Math.abs(centerOffset);
    if(absOffset < childWidth)
    {
      scale = 1 + (childWidth - absOffset) / childWidth * MAX_ZOOM;
      if(centerOffset != 0)
      {
        // (int)(centerOffset / absOffset) is the sign, ±1, so the shift follows the side of the
        // centre.
        translateX = absOffset / childWidth * OFFSET_X * (int)(centerOffset / absOffset);
      }
    }
    else
    {
      if(centerOffset != 0)
        translateX = OFFSET_X * (int)(centerOffset / absOffset);
    }
    final Matrix imageMatrix = t.getMatrix();
    // Moves the child centre to the origin, scales, shifts, then moves back, so the scaling is
    // around the child's own centre.
    imageMatrix.preTranslate(-(childWidth / 2), -(childHeight / 2));
    imageMatrix.postScale(scale, scale);
    imageMatrix.postTranslate(translateX, 0);
    imageMatrix.postTranslate(childWidth / 2, childHeight / 2);
  }
  
  /**
   * 默认选择滚到中间的位置.
   */
  private void runToDefaultPosition()
  {
    // Starts from half of Integer.MAX_VALUE (1073741823), then counts up to the next multiple of
    // the actual count. With 5 items that is 1073741825, which shows item 0.
    int defCenterPosition = 0;
    int actualCount = 0;
    if(mCoverFlowAdapter != null)
    {
      defCenterPosition = mCoverFlowAdapter.getCount() / 2;
      actualCount = mCoverFlowAdapter.getActualCount();
    }
    // A count of 0 skips the loop and the selection, avoiding modulo by zero; there is no item to
    // select.
    while(actualCount != 0 && (defCenterPosition % actualCount) != 0)
    {
      ++defCenterPosition;
    }
    
    if(actualCount != 0)
    {
      CircleCoverFlow.this.setDefaultSelection(defCenterPosition);
    }
  }
  
  private void initComponent()
  {
    // Without this, getChildStaticTransformation is never called.
    setStaticTransformationsEnabled(true);
    setOnItemClickListener(mOnItemClickListener);
    setOnItemSelectedListener(mOnItemSelectedListener);
  }
  
  /**
   * 根据Rect来判断点击的位置.
   */
  private class CoverFlowHelper
  {
    private final int mChildCount;
    private Rect[] mRects;
    private int mChildWidth;
    private int mChildHeight;
  
    /**
     * The middle slot gets a rect enlarged by 1 + MAX_ZOOM. The others extend outward edge to edge
     * at the size of child 0. For example, in an 800x400 view with 200x100 children, the middle
     * rect is 240,120 to 560,280.
     */
    public CoverFlowHelper()
    {
      mChildCount = getChildCount();
      mRects = new Rect[mChildCount];
      if(mChildCount > 0)
      {
        mChildWidth = CircleCoverFlow.this.getChildAt(0).getWidth();
        mChildHeight = CircleCoverFlow.this.getChildAt(0).getHeight();
      }
      Rect rect = null;
    
      int top = CircleCoverFlow.this.getHeight() / 2 - mChildHeight / 2;
      int bottom = CircleCoverFlow.this.getHeight() / 2 + mChildHeight / 2;
      rect = new Rect(CircleCoverFlow.this.getWidth() / 2 - (int)(mChildWidth * (1 + MAX_ZOOM)) / 2,
        CircleCoverFlow.this.getHeight() / 2 - (int)(mChildHeight * (1 + MAX_ZOOM)) / 2,
        CircleCoverFlow.this.getWidth() / 2 + (int)(mChildWidth * (1 + MAX_ZOOM)) / 2,
        CircleCoverFlow.this.getHeight() / 2 + (int)(mChildHeight * (1 + MAX_ZOOM)) / 2);
      mRects[mChildCount / 2] = rect;
      for(int i = mChildCount / 2 - 1; i >= 0; i--)
      {
        rect = new Rect(mRects[i + 1].left - mChildWidth, top, mRects[i + 1].left, bottom);
        mRects[i] = rect;
      }
      for(int i = mChildCount / 2 + 1; i < mChildCount; i++)
      {
        rect = new Rect(mRects[i - 1].right, top, mRects[i - 1].right + mChildWidth, bottom);
        mRects[i] = rect;
      }
    }
  
    public int getPositionOffset(int x, int y)
    {
      Rect rect = null;
      int position = INVALID_POSITION;
      for(int i = 0; i < mChildCount; i++)
      {
        rect = mRects[i];
        if(rect.contains(x, y))
        {
          // The slot index is offset by the first visible position. A point outside every rect
          // returns -1.
          position = CircleCoverFlow.this.getFirstVisiblePosition() + i;
          break;
        }
      }
      return position;
    }
  }
  
  /**
   * Reports Integer.MAX_VALUE items (none while the actual adapter is empty) and maps each position
   * to position % the actual count.
   */
  private class CircleCoverFlowAdapter extends BaseAdapter
  {
    private final BaseAdapter mActualAdapter;
    private final SparseArray<View> mCacheViews;
    
    public CircleCoverFlowAdapter(BaseAdapter adapter)
    {
      mActualAdapter = adapter;
      // The count here is only the cache's initial capacity. The modulo reads the actual adapter's
      // current count, so items added or removed later are reflected.
      mCacheViews = new SparseArray<View>(mActualAdapter.getCount());
    }
  
    @Override
    public void registerDataSetObserver(DataSetObserver observer)
    {
      // Registered on both, so notifyDataSetChanged on the actual adapter reaches the Gallery.
      super.registerDataSetObserver(observer);
      mActualAdapter.registerDataSetObserver(observer);
    }
  
    @Override
    public void unregisterDataSetObserver(DataSetObserver observer)
    {
      super.unregisterDataSetObserver(observer);
      mActualAdapter.unregisterDataSetObserver(observer);
    }

    @Override
    public int getCount()
    {
      // 近似无限的数量, 以实现循环显示; with no actual items there is nothing to repeat.
      return getActualCount() == 0 ? 0 : Integer.MAX_VALUE;
    }
  
    @Override
    public Object getItem(int position)
    {
      return mActualAdapter.getItem(position % getActualCount());
    }
  
    @Override
    public long getItemId(int position)
    {
      return mActualAdapter.getItemId(position % getActualCount());
    }
  
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      // The convertView from Gallery is ignored. Instead, the view last built for the same actual
      // item is passed back to the actual adapter, so the cache keeps one view per actual item. It
      // is not passed while shown at another position, nor while Gallery still holds it detached
      // (it keeps its window token until Gallery lets it go).
      int actualPosition = position % getActualCount();
      View innerConverView = mCacheViews.get(actualPosition);
      if(innerConverView != null && (innerConverView.getParent() != null
        ? getPositionForView(innerConverView) != position : innerConverView.getWindowToken() != null))
      {
        innerConverView = null;
      }
      View view = mActualAdapter.getView(actualPosition, innerConverView, parent);
      mCacheViews.put(actualPosition, view);
      return view;
    }
    
    public int getActualCount()
    {
      return mActualAdapter.getCount();
    }
    
    public BaseAdapter getActualAdapter()
    {
      return mActualAdapter;
    }
  }
  
  /**
   * 参考AdapterView的OnItemSelectedListener的接口定义.
   */
  public interface OnItemSelectedListener
  {
    /**
     * Callback method to be invoked when an item in this view has been
     * selected. This callback is invoked only when the newly selected
     * position is different from the previously selected position or if
     * there was no selected item.
     * <p>
     * Impelmenters can call getItemAtPosition(position) if they need to access the
     * data associated with the selected item.
     *
     * @param parent   The AdapterView where the selection happened
     * @param view     The view within the AdapterView that was clicked
     * @param position The position of the view in the adapter
     * @param id       The row id of the item that is selected
     */
    void onItemSelected(AdapterView<?> parent, View view, int position, long id);
  
    /**
     * Callback method to be invoked when the selection disappears from this
     * view. The selection can disappear for instance when touch is activated
     * or when the adapter becomes empty.
     *
     * @param parent The AdapterView that now contains no selected item.
     */
    void onNothingSelected(AdapterView<?> parent);
  }
  
  /**
   * 参考AdapterView的OnItemClickListener的接口定义.
   */
  public interface OnItemClickListener
  {
    /**
     * Callback method to be invoked when an item in this AdapterView has
     * been clicked.
     * <p>
     * Impelmenters can call getItemAtPosition(position) if they need
     * to access the data associated with the selected item.
     *
     * @param parent   The AdapterView where the click happened.
     * @param view     The view within the AdapterView that was clicked (this
     *                 will be a view provided by the adapter)
     * @param position The position of the view in the adapter.
     * @param id       The row id of the item that was clicked.
     */
    void onItemClick(AdapterView<?> parent, View view, int position, long id);
  }
}
