/*
 * Radio group that lays its buttons out in rows. Buttons are held in mRadioButtons, and
 * arrangeButtons places them into horizontal row layouts stacked inside one vertical view,
 * starting a new row every mMaxInRow buttons (0 keeps a single row). Because the buttons sit
 * inside these nested rows, the one checked button is tracked here in mCheckedButton, and
 * checkButton unchecks the previous one itself. Radio buttons passed to any addView overload go
 * into this list instead; other views are added normally. The listeners use this class's own
 * interfaces and are called from each button's click handler, and the row limit and checked index
 * survive a state save and restore.
 */
package com.dsi.q3check.custom.GUI;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;

import java.util.ArrayList;
import java.util.List;

public class ExtendedRadioGroup extends RadioGroup
{
	/**
	 * Buttons per row; 0 means no limit, with all buttons in the first row.
	 */
	private int mMaxInRow = DEF_VAL_MAX_IN_ROW;

	private static final int DEF_VAL_MAX_IN_ROW = 0;

	private LinearLayout mMainView;
	private LinearLayout mGroup1;
	private LinearLayout mGroup2;
	/**
	 * Row layouts in order: index 0 is mGroup1 from init, and arrangeButtons appends more as it
	 * needs them.
	 */
	private List<LinearLayout> mGroups;
	Context mContext;
	private List<RadioButton> mRadioButtons;
	/**
	 * The single checked button, or null. The check, clear and removal paths keep it in step with
	 * the buttons' checked state.
	 */
	private RadioButton mCheckedButton;
	private OnClickListener mOnClickListener;
	private OnCheckedChangeListener mOnCheckedChangeListener;

	public ExtendedRadioGroup(Context context)
	{
		super(context);
		init(context, null);
	}
	
	/**
	 * Resets every existing row to wrap-content layout params. Rows that arrangeButtons creates
	 * later already get the same params.
	 */
	public void SetGravityStart()
	{
		for (LinearLayout lLine : mGroups)
		{
			lLine.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}

	public ExtendedRadioGroup(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs);
	}

	/**
	 * mMainView is added through this class's addView, which hands it to the superclass because it
	 * is not a RadioButton. mMainView holds the first row, mGroup1.
	 */
	private void init(Context context, AttributeSet attrs)
	{
		mGroups = new ArrayList<>();
		mContext = context;
		mRadioButtons = new ArrayList<>();
		mGroup1 = new LinearLayout(context);
		mMainView = new LinearLayout(context);
		mMainView.setOrientation(LinearLayout.VERTICAL);
		mMainView.setGravity(Gravity.CENTER_HORIZONTAL);
		mMainView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mGroup1.setOrientation(LinearLayout.HORIZONTAL);
		mGroup1.setGravity(Gravity.START);
		mGroup1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mGroups.add(mGroup1);
		mMainView.addView(mGroup1);
		addView(mMainView);
	}

	@Override
	public void setOrientation(int orientation)
	{
		// If this runs before init has created mGroups, the loop's exception is swallowed and only
		// the group's own orientation is applied.
		try 
		{
			for (LinearLayout lLine : mGroups)
			{
				lLine.setOrientation(orientation);
			}
		} catch (Exception e)
		{
		}
		super.setOrientation(orientation);
	}

	/**
	 * Takes this class's own listener interface, which hides RadioGroup's. It is stored for the
	 * buttons' click handlers, not registered with the superclass.
	 */
	public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener)
	{
		mOnCheckedChangeListener = onCheckedChangeListener;
	}

	public void setOnClickListener(OnClickListener onClickListener)
	{
		mOnClickListener = onClickListener;
	}

	public int getMaxInRow()
	{
		return mMaxInRow;
	}

	/**
	 * Negative limits throw. Any accepted value rearranges the current buttons at once: for
	 * example, 6 buttons with a limit of 2 end up in rows 0,0,1,1,2,2.
	 */
	public void setMaxInRow(int maxInRow)
	{
		if (maxInRow < 0)
		{
			throw new IllegalArgumentException("maxInRow must not be negative: " + maxInRow);
		}

		mMaxInRow = maxInRow;
		arrangeButtons();
	}

	/**
	 * Every addView overload funnels into the three-argument form, where -1 means append.
	 */
	@Override
	public void addView(View child)
	{
		addView(child, -1, child.getLayoutParams());
	}

	@Override
	public void addView(View child, int index)
	{
		addView(child, index, child.getLayoutParams());
	}

	@Override
	public void addView(View child, int width, int height)
	{
		addView(child, -1, new LinearLayout.LayoutParams(width, height));
	}

	@Override
	public void addView(View child, ViewGroup.LayoutParams params)
	{
		addView(child, -1, params);
	}

	@Override
	public void addView(View view, int index, ViewGroup.LayoutParams params)
	{
		// Radio buttons never go straight into the view tree here; addButtons places them into
		// rows, and index must then lie between -1 and the button count. Other views that come
		// without params get match-parent width and height.
		if (view instanceof RadioButton)
		{
			addButtons(index, (RadioButton) view);
		} else
		{
			if (params == null)
			{
				params = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);
			}

			super.addView(view, index, params);
		}
	}

	public void addButtons(RadioButton button)
	{
		addButtons(-1, button);
	}

	/**
	 * The index is checked before the null test, so a bad index throws even for a null button.
	 */
	public void addButtons(int index, RadioButton button)
	{
		if (index < -1 || index > mRadioButtons.size())
		{
			throw new IllegalArgumentException(
					"index must be between -1 to getRadioButtonCount() [" + getRadioButtonCount() + "]: " + index);
		}

		if (button == null)
		{
			return;
		}

		addButtons(index, new RadioButton[]
		{ button });
	}

	public void addButtons(RadioButton... buttons)
	{
		addButtons(-1, buttons);
	}

	/**
	 * index -1 means append; otherwise the buttons are inserted from index onward in their given
	 * order, e.g. index 1 with X, Y into [A, B] gives [A, X, Y, B]. A null array is ignored, but a
	 * null element reaches initRadioButton and throws there.
	 */
	public void addButtons(int index, RadioButton... buttons)
	{
		if (index < -1 || index > mRadioButtons.size())
		{
			throw new IllegalArgumentException(
					"index must be between -1 to getRadioButtonCount() [" + getRadioButtonCount() + "]: " + index);
		}

		if (buttons == null)
		{
			return;
		}

		if (index == -1)
		{
			index = mRadioButtons.size();
		}

		for (RadioButton button : buttons)
		{
			initRadioButton(button);
			mRadioButtons.add(index++, button);
		}

		arrangeButtons();
	}

	/**
	 * Only clickable buttons get a handler, and it replaces any click listener the button already
	 * had. The change listener fires only when checkButton actually switched buttons; the click
	 * listener fires on every click and receives the currently checked button.
	 */
	private void initRadioButton(RadioButton button)
	{
		if (button.isClickable())
		{
			button.setOnClickListener(v ->
			{
				if (checkButton((RadioButton) v))
				{

					if (mOnCheckedChangeListener != null)
					{
						mOnCheckedChangeListener.onCheckedChanged(ExtendedRadioGroup.this, mCheckedButton);
					}
				}

				if (mOnClickListener != null)
				{
					mOnClickListener.onClick(ExtendedRadioGroup.this, mCheckedButton);
				}
			});
		}
	}

	/**
	 * These removal overrides only delegate, so they act on the group's direct children such as
	 * mMainView, not on buttons. Buttons are removed with removeButton or removeButtons.
	 */
	@Override
	public void removeView(View view)
	{
		super.removeView(view);
	}

	@Override
	public void removeViewAt(int index)
	{
		super.removeViewAt(index);
	}

	@Override
	public void removeViews(int start, int count)
	{
		super.removeViews(start, count);
	}

	@Override
	public void removeAllViews()
	{
		super.removeAllViews();
	}

	public void removeButton(RadioButton button)
	{
		if (button == null)
		{
			return;
		}

		removeButton(button.getText());
	}

	/**
	 * Removes only the first button whose text equals text; no match does nothing.
	 */
	public void removeButton(CharSequence text)
	{
		if (text == null)
		{
			return;
		}

		int index = -1;
		for (int i = 0, count = mRadioButtons.size(); i < count; i++)
		{
			if (mRadioButtons.get(i).getText().equals(text))
			{
				index = i;
				break;
			}
		}

		if (index != -1)
		{
			removeButton(index);
		}
	}

	public void removeButton(int index)
	{
		removeButtons(index, 1);
	}

	/**
	 * count 0 returns at once, before start is validated. The end is clamped to the last button:
	 * start 3 with count 10 on 5 buttons removes indices 4, then 3. Walking backwards keeps the
	 * lower indices valid during removal, and mCheckedButton is cleared if the checked button
	 * goes.
	 */
	public void removeButtons(int start, int count)
	{
		if (count == 0)
		{
			return;
		}

		if (start < 0 || start >= mRadioButtons.size())
		{
			throw new IllegalArgumentException("start index must be between 0 to getRadioButtonCount() - 1 ["
					+ (getRadioButtonCount() - 1) + "]: " + start);
		}

		if (count < 0)
		{
			throw new IllegalArgumentException("count must not be negative: " + count);
		}

		int end = start + count - 1;

		if (end >= mRadioButtons.size())
		{
			end = mRadioButtons.size() - 1;
		}

		for (int i = end; i >= start; i--)
		{
			if (mRadioButtons.get(i) == mCheckedButton)
			{
				mCheckedButton = null;
			}

			removeButtonFromParent(mRadioButtons.get(i), (ViewGroup) mRadioButtons.get(i).getParent());
			mRadioButtons.remove(i);
		}

		arrangeButtons();
	}

	/**
	 * Passes the current size as count, so an empty group returns through the count-0 check
	 * instead of throwing on start 0.
	 */
	public void removeAllButtons()
	{
		removeButtons(0, mRadioButtons.size());
	}

	// Places each button into its row; a new row is created every mMaxInRow buttons (0 = single row)
	private void arrangeButtons()
	{
		int size = mRadioButtons.size();
		for (int i = 0; i < size; i++)
		{
			RadioButton button = mRadioButtons.get(i);
			int groupRowDef;
			if (mMaxInRow != 0)
			{
				// With mMaxInRow 3, buttons 0 to 6 go to rows 0,0,0,1,1,1,2.
				groupRowDef = i / mMaxInRow;
			} else
			{
				groupRowDef = 0;
			}

			LinearLayout currRow;
			// Row 0 always exists from init. A missing row is always the next one, because
			// groupRowDef rises by at most one per button, so appending keeps the row index and
			// the list index equal.
			if (groupRowDef == 0)
			{
				currRow = mGroups.get(0);
			} else
			{
				if (mGroups.size() < groupRowDef + 1)
				{
					currRow = new LinearLayout(mContext);
					currRow.setOrientation(LinearLayout.HORIZONTAL);
					currRow.setGravity(Gravity.START);
					currRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					mGroups.add(currRow);
					mMainView.addView(currRow);
				} else
				{
					currRow = mGroups.get(groupRowDef);
				}
			}
			// A view can have only one parent, so each button is detached from its current row
			// before being added. This also moves buttons between rows when the limit changes.
			if (button.getParent() != null)
			{
				((ViewGroup) button.getParent()).removeView(button);
			}
			currRow.addView(button);
		}
	}

	/**
	 * A null button or parent is skipped; a removal that throws is printed and ignored.
	 */
	private void removeButtonFromParent(RadioButton button, ViewGroup parent)
	{
		if (button == null || parent == null)
		{
			return;
		}

		try
		{
			parent.removeView(button);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public int getRadioButtonCount()
	{
		return mRadioButtons.size();
	}

	/**
	 * Out-of-range indices give null instead of throwing.
	 */
	public RadioButton getRadioButtonAt(int index)
	{
		if (index < 0 || index >= mRadioButtons.size())
		{
			return null;
		}

		return mRadioButtons.get(index);
	}

	public boolean containsButton(String text)
	{
		for (RadioButton btn : mRadioButtons)
		{
			if (btn.getText().equals(text))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Ids of zero or less are ignored; otherwise the first button with that id is checked. Unlike
	 * a click, no listener is called.
	 */
	@Override
	public void check(int id)
	{
		if (id <= 0)
		{
			return;
		}

		for (RadioButton btn : mRadioButtons)
		{
			if (btn.getId() == id)
			{
				checkButton(btn);
				break;
			}
		}
	}

	public void check(CharSequence text)
	{
		if (text == null)
		{
			return;
		}

		for (RadioButton btn : mRadioButtons)
		{
			if (btn.getText().equals(text))
			{
				checkButton(btn);
				break;
			}
		}
	}

	/**
	 * Out-of-range indices do nothing, including the -1 saved when nothing was checked.
	 */
	public void checkAt(int index)
	{
		if (index >= 0 && index < mRadioButtons.size())
		{
			checkButton(mRadioButtons.get(index));
		}
	}

	/**
	 * Returns true only when a different, non-null button became checked; checking the current
	 * button again changes nothing. The old button is unchecked here before the new one is
	 * checked.
	 */
	public boolean checkButton(RadioButton button)
	{
		boolean changed = false;
		if (button != null && button != mCheckedButton)
		{
			if (mCheckedButton != null)
			{
				mCheckedButton.setChecked(false);
			}

			changed = true;
			button.setChecked(true);
			mCheckedButton = button;
		}

		return changed;
	}

	/**
	 * The change listener gets the button that was just unchecked, not null. It is called only if
	 * a button was checked.
	 */
	@Override
	public void clearCheck()
	{
		if (mCheckedButton != null)
		{
			mCheckedButton.setChecked(false);
			if (mOnCheckedChangeListener != null)
			{
				mOnCheckedChangeListener.onCheckedChanged(ExtendedRadioGroup.this, mCheckedButton);
			}
		}

		mCheckedButton = null;
	}

	@Override
	public int getCheckedRadioButtonId()
	{
		return mCheckedButton == null ? -1 : mCheckedButton.getId();
	}

	public int getCheckedRadioButtonIndex()
	{
		return mCheckedButton == null ? -1 : mRadioButtons.indexOf(mCheckedButton);
	}

	public CharSequence getCheckedRadioButtonText()
	{
		return mCheckedButton == null ? null : mCheckedButton.getText();
	}

	/**
	 * Saves only the row limit and the checked index, not the buttons. On restore, a button can be
	 * checked only if the same buttons were added again first.
	 */
	@Override
	protected Parcelable onSaveInstanceState()
	{
		Parcelable superState = super.onSaveInstanceState();
		SavedState state = new SavedState(superState);

		state.mMaxInRow = mMaxInRow;
		state.mCheckedButtonIndex = getCheckedRadioButtonIndex();

		return state;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state)
	{
		if (!(state instanceof SavedState))
		{
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState savedState = (SavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());

		// setMaxInRow lays out the buttons with the saved limit before checkAt picks the saved
		// index; checkAt calls no listener.
		setMaxInRow(savedState.mMaxInRow);
		checkAt(savedState.mCheckedButtonIndex);
	}

	public interface OnCheckedChangeListener
	{
		public void onCheckedChanged(ViewGroup viewGroup, RadioButton checkedButton);
	}

	public interface OnClickListener
	{
		public void onClick(ViewGroup viewGroup, RadioButton checkedButton);
	}

	/**
	 * writeToParcel and the Parcel constructor must keep the same order: superclass state, then
	 * mMaxInRow, then mCheckedButtonIndex.
	 */
	private static class SavedState extends BaseSavedState
	{
		int mMaxInRow;
		int mCheckedButtonIndex;

		SavedState(Parcelable superState)
		{
			super(superState);

		}

		private SavedState(Parcel in)
		{
			super(in);

			mMaxInRow = in.readInt();
			mCheckedButtonIndex = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags)
		{
			super.writeToParcel(out, flags);

			out.writeInt(mMaxInRow);
			out.writeInt(mCheckedButtonIndex);
		}

		/**
		 * The platform rebuilds SavedState from a parcel through this creator and the private
		 * Parcel constructor.
		 */
		@SuppressWarnings("unused")
		public static final Parcelable.Creator CREATOR = new Parcelable.Creator<SavedState>()
		{

			@Override
			public SavedState createFromParcel(Parcel in)
			{
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size)
			{
				return new SavedState[size];
			}
		};
	}
}
