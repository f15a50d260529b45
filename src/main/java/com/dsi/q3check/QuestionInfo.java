/*
 * Models one audit question: its answer type, answer options, the user's answer, comment and
 * remedial text, photos, nested custom audit fields and per-question settings. It also builds the
 * radio buttons that show its answer scale. LoadQuestionConfigs fills mapQuestionConfig and the
 * label and dropdown lists, and GetRadioButton reads that map, so configs must be loaded before
 * buttons are built for custom labels to apply. GetAnswersNumber and GetNAAnswerNumber give how
 * many buttons a scale uses, GetRadioButton styles the button at one index, and SetRadioButtonNA
 * styles the button labelled N/A. Views sit in transient fields so the question can be serialized
 * without them, and Delete and ClearImages release views, image files and bitmaps.
 */
package com.dsi.q3check;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.dsi.q3check.custom.CustomAuditField;
import com.dsi.q3check.custom.GUI.ExtendedRadioGroup;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * On serialization every non-transient field is written. The transient fields hold Android views
 * and bitmaps; they are skipped and come back null after deserialization.
 */
public class QuestionInfo implements Serializable {

	/**
	 * Holds the most recent JSONException caught by FillCafs; nothing else in this class sets it.
	 */
	private Exception lastEx;
	public int nId;
	public int nAnswerTypeQuestion;
	public ObjectInfo.AnswerTypes eAnswerTypeQuestion;
	public float maxIntensity;
	public float answeredIntensity;
	float[] arIntensities;
	public ArrayList<AnswerInfo> arAnswers;
	String strText;
	public int nAnswer;
	public String strAnswer;
	public String strComment;
	public String strRedSelect;
	/**
	 * Set true by LoadQuestionConfigs when a questions_dropdown or custom_labels entry is read;
	 * nothing in this class sets it back to false.
	 */
	public boolean IsSpinner=false;
	public boolean IsTextQuestion(){
		return eAnswerTypeQuestion == ObjectInfo.AnswerTypes.TEXT_ANSWER;
	}
	transient LinearLayout layoutBtnCapture;
	/**
	 * Because this field is transient, a deserialized question has null here rather than an empty
	 * list, since field initializers do not run for a deserialized Serializable object; the null
	 * check in ClearImages covers that case.
	 */
	transient ArrayList<Bitmap> arQuestionScaledImage=new ArrayList<Bitmap>();
	/**
	 * Files on disk behind the question's photos; ClearImages deletes these files, not just the
	 * list entries.
	 */
	ArrayList<File> arQuestionImages=new ArrayList<File>();
	/**
	 * Filled from the data array of a custom_labels config; GetRadioButton uses entry i as the
	 * text of button i.
	 */
	public ArrayList<String> arCustomLabels=new ArrayList<String>();

	public transient TextView tvQuestion;
	public MainActivity.CustomField RedSelect=null;
	transient EditText Comment, RemedialAction;
	public String strRemedialAction;
	public int LockOnAnswer=0;
	public int DefaultAnswerCode=-1; 
	public ArrayList<String> arImageUrl=new ArrayList<String>();
	public transient ExtendedRadioGroup questRadioGroup=null;
	public transient EditText questEditText=null;
	public transient Spinner questSpinner=null;
	public ArrayList<String> arStaticText=null;
	int nUniqueID;

	/**
	 * Drops this question's references to its views so they can be collected. The capture-button
	 * layout loses its children, and the radio group is emptied of buttons and child views before
	 * being released. Each step checks for null, so a second call does nothing more.
	 */
	public void Delete() {
		Comment=null;	RemedialAction=null;
		
		if (layoutBtnCapture!=null){
			layoutBtnCapture.removeAllViews(); layoutBtnCapture = null;
		}		
		if (questEditText!=null){
			questEditText=null;
        }
		if (questRadioGroup!=null){
			questRadioGroup.removeAllButtons();
			questRadioGroup.removeAllViews();
			questRadioGroup=null;
			}
	}

	/**
	 * Deletes each photo file from disk, frees each scaled bitmap's pixels and empties both lists,
	 * then does the same for every nested custom audit field. A recycled bitmap can no longer be
	 * drawn, so views still showing one must drop it first; a failed File.delete is ignored.
	 */
	public void ClearImages() {
		if (arQuestionImages!=null){
			for (int i= 0; i<arQuestionImages.size(); i++){
				if(arQuestionImages.get(i)!=null)
				arQuestionImages.get(i).delete();
			}
			arQuestionImages.clear();
		}
		
		if (arQuestionScaledImage!=null){
			for (int i= 0; i<arQuestionScaledImage.size(); i++){
				if(arQuestionScaledImage.get(i)!=null)
				arQuestionScaledImage.get(i).recycle();
			}
			arQuestionScaledImage.clear();
		}		
		// arQuestionCafs is declared near the end of the class and is replaced as a whole by
		// FillCafs.
		if(arQuestionCafs!=null){
			for(int i=0;i< arQuestionCafs.size();i++)
			{
				arQuestionCafs.get(i).ClearImages();
			}
		}
	}
	/**
	 * Styles the N/A button. For SCALE_CUSTOM_V2 it matches the custom answer buttons: a
	 * translucent gray rounded shape with the text N/A. Every other type gets the packaged
	 * sel_radio_na selector as its button drawable.
	 */
	public void SetRadioButtonNA(RadioButton rb, Resources rs, ObjectInfo.AnswerTypes eAnswerType){
		if (eAnswerType == ObjectInfo.AnswerTypes.SCALE_CUSTOM_V2) {
			rb.setText("N/A");
			rb.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
			// Corner radius in pixels from the margin_20 dimension, used for all eight values (x
			// and y for four corners) of both the outer and inner outlines.
			int rad = (int) Globals.activity.getResources().getDimension(R.dimen.margin_20);
			// Unchecked look: the 2-pixel inset with inner radii cuts out the middle, leaving a
			// rounded gray outline.
			PaintDrawable gd = new PaintDrawable(Color.GRAY);
			gd.setShape(new RoundRectShape(new float[] { rad, rad, rad, rad, rad, rad, rad, rad }, new RectF(2,2,2,2), new float[] { rad, rad, rad, rad, rad, rad, rad, rad } ));
			
			PaintDrawable gdc = new PaintDrawable(Color.GRAY);
			// Checked look: with a null inset the shape is a solid rounded gray fill, and the
			// inner radii are ignored.
			gdc.setShape(new RoundRectShape(new float[] { rad, rad, rad, rad, rad, rad, rad, rad }, null , new float[] { rad, rad, rad, rad, rad, rad, rad, rad } ));
			StateListDrawable bg = new StateListDrawable();
			// The two states cross-fade over 400 ms, and alpha 45 of 255 keeps both shapes faint,
			// about 18% opaque.
			bg.setExitFadeDuration(400);
			bg.setAlpha(45);
			
            // Add check condition state , default to uncheck state
            bg.addState(new int[] { android.R.attr.state_checked }, gdc);
            // StateListDrawable uses the first entry that matches, and WILD_CARD matches every
            // state, so the checked entry must be added first; in the other order the checked
            // style would never show.
            bg.addState(StateSet.WILD_CARD, gd);
            // Removing the radio circle leaves the background as the only visual, so the whole
            // rounded shape acts as the button.
            rb.setButtonDrawable((android.graphics.drawable.Drawable)null);
            rb.setBackground(bg);
			
			
			
		} else {
		// On this branch the rs argument supplies the drawable and no text is set.
		rb.setButtonDrawable(rs.getDrawable(R.drawable.sel_radio_na));
		
		}
	}
	/**
	 * Returns how many buttons a scale of the given type needs. Custom scales use one per entry in
	 * arAnswers and text questions need none. Any type not listed here falls back to
	 * GetNAAnswerNumber, which can return -1.
	 */
	public int GetAnswersNumber(ObjectInfo.AnswerTypes eAnswerType){
		switch(eAnswerType){
	
		case SCALE_10:
		// The ten-point types return 11: ten drawn buttons (indexes 0 to 9 in GetRadioButton) plus
		// one more.
		case SCALE_10_6Red:			
			return 11;
		case SCALE_3:
			return 4;
			
		case SCALE_5_v2:
		case SCALE_5:			
			return 6;
		
		case SCALE_YESNO:
			return 3;
			
		case SCALE_0_10_noNA:
			
			return 12;
			
		case SCALE_CUSTOM_V2:	
		case SCALE_CUSTOM:
			// Needs arAnswers to be set before it is called for custom types; this branch does not
			// check it for null.
			return arAnswers.size();	
		case TEXT_ANSWER:
			return 0;
			default :
				return GetNAAnswerNumber(eAnswerType);
		}
	}
	
	/**
	 * Gives the button count for each fixed scale and is the fallback of GetAnswersNumber. Types
	 * with no case here, including SCALE_CUSTOM, return -1, so callers have to treat a negative
	 * result as an unknown count.
	 */
	public int GetNAAnswerNumber(ObjectInfo.AnswerTypes eAnswerType){
		switch(eAnswerType){
		
			
			case SCALE_10_6Red:
			case SCALE_10:				
				return 11;			
			case SCALE_15:		
				return 16;
			case SCALE_20:		
				return 21;
			case SCALE_BELOW_EXPECTED:   //0,1,NA
			case COLOR_BOX:
			
				return 3;
				
			case SCALE_ABC:    //a,b,c,NA
				case COLOR_BOX_CLASSIC:
				case COLOR_BOX_CLASSIC_REVERSED:
				
					return 4;
				
			case SCALE_YESNO:
			case SCALE_YESNO_INVERTED:
				return 3;
			case SCALE_0_2:
				case SCALE_1_3_5:
					return 4;
				case SCALE_FULLEMPTY:
					return 4;
				case SCALE_3:
					return 4;  //NA,1,2,3
				
			case SCALE_5:
			case SCALE_5_v2:	
			case SCALE_0_4:
				return 6;
			
			case SCALE_4:	
				return 5;	
			case SCALE_4_v2:	
				return 5;	
				case SCALE_0124:	
					return 5;
			case SCALE_6:
				return 7;
			

			// When arAnswers is null there is no return, so control falls through into default and
			// yields -1.
			case SCALE_CUSTOM_V2:
				if(arAnswers!=null) return arAnswers.size();	
				
			default :
				return -1;
		}
	}
	/**
	 * Builds button i of a custom scale from arAnswers.get(i). Its text is the answer text and its
	 * background is a rounded shape in the answer's color, outlined when unchecked and filled when
	 * checked. A null list or an index past its end throws AssertionError instead of returning a
	 * blank button.
	 */
	public RadioButton GetRadioButtonCustom(int i, Resources rs){
		RadioButton rb = new RadioButton(Globals.activity);
		
		if (arAnswers!=null && arAnswers.size()>i){
			AnswerInfo ai=arAnswers.get(i);
			rb.setText(ai.strText);
			rb.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeLarge);
			// Padding of margin_20 on the sides and margin_10 above and below keeps the text
			// inside the rounded background, since no radio circle is drawn.
			rb.setPadding((int)Globals.activity.getResources().getDimension(R.dimen.margin_20), (int)Globals.activity.getResources().getDimension(R.dimen.margin_10),
			             (int)Globals.activity.getResources().getDimension(R.dimen.margin_20), (int)Globals.activity.getResources().getDimension(R.dimen.margin_10));
			int rad = (int) Globals.activity.getResources().getDimension(R.dimen.margin_20);
			// Adding 0xff000000 makes the color fully opaque when Color holds only RGB bits; for
			// example 0x00FF00 becomes 0xFF00FF00, opaque green.
			PaintDrawable bgd = new PaintDrawable(ai.Color+0xff000000);
			bgd.setShape(new RoundRectShape(new float[] { rad, rad, rad, rad, rad, rad, rad, rad }, new RectF(2,2,2,2), new float[] { rad, rad, rad, rad, rad, rad, rad, rad } ));
			
			// Same color for the checked state, but with no inset the shape is filled rather than
			// outlined.
			PaintDrawable gdc = new PaintDrawable(ai.Color+0xff000000);
			gdc.setShape(new RoundRectShape(new float[] { rad, rad, rad, rad, rad, rad, rad, rad }, null , new float[] { rad, rad, rad, rad, rad, rad, rad, rad } ));
			StateListDrawable bg = new StateListDrawable();
			bg.setExitFadeDuration(400);
			bg.setAlpha(45);
			
            // Add check condition state , default to uncheck state
            bg.addState(new int[] { android.R.attr.state_checked }, gdc);
            // As in SetRadioButtonNA, the checked entry comes before the wildcard so it wins when
            // the button is checked, and the shared alpha of 45 applies to both states.
            bg.addState(StateSet.WILD_CARD, bgd);
            rb.setButtonDrawable((android.graphics.drawable.Drawable)null);
            rb.setBackground(bg);
			
		} else 
			throw new AssertionError("Object cannot be null");
		return rb;
	}
	
	
	/**
	 * Creates the radio button for index i of this question's scale and picks a selector drawable
	 * by answer type and index. With a custom_labels config the type is ignored: label i becomes
	 * the text and drawables exist for indexes 0 to 19. Otherwise only a drawable is set and no
	 * text. An index with no case keeps the platform's default radio circle, and custom types are
	 * passed on to GetRadioButtonCustom.
	 */
	public RadioButton GetRadioButton(int i, Resources rs){
		RadioButton rb = new RadioButton(Globals.activity);
		// mapQuestionConfig is filled by LoadQuestionConfigs, so this check only sees
		// custom_labels after that method has run.
		if(mapQuestionConfig.containsKey("custom_labels")){
			// With fewer labels than buttons, the later buttons get a drawable but no text.
			if(arCustomLabels.size()>i)
				rb.setText(arCustomLabels.get(i));
			rb.setGravity(Gravity.LEFT);
			switch(i){
			case 0:
				rb.setButtonDrawable(rs
					.getDrawable(R.drawable.sel_radio1_g));
				break;	
			case 1:
				rb.setButtonDrawable(rs
						.getDrawable(R.drawable.sel_radio2_g));
					break;	
			case 2:
				rb.setButtonDrawable(rs
						.getDrawable(R.drawable.sel_radio3_scale3));
					break;	
			case 3:
				rb.setButtonDrawable(rs
						.getDrawable(R.drawable.sel_radio4));
					break;	
			case 4:
				rb.setButtonDrawable(rs
						.getDrawable(R.drawable.sel_radio5));
					break;	
			case 5:
				rb.setButtonDrawable(rs
						.getDrawable(R.drawable.sel_radio6));
					break;	
			case 6:
				rb.setButtonDrawable(rs
						.getDrawable(R.drawable.sel_radio7));
					break;	
			case 7:
				rb.setButtonDrawable(rs
						.getDrawable(R.drawable.sel_radio8));
					break;	
			case 8:
				rb.setButtonDrawable(rs
						.getDrawable(R.drawable.sel_radio9));
					break;	
			case 9:
				rb.setButtonDrawable(rs
						.getDrawable(R.drawable.sel_radio10));
					break;	
			case 10:
				rb.setButtonDrawable(rs
						.getDrawable(R.drawable.sel_radio11));
					break;	
			case 11:
				rb.setButtonDrawable(rs
						.getDrawable(R.drawable.sel_radio12));
					break;
			case 12:
				rb.setButtonDrawable(rs
						.getDrawable(R.drawable.sel_radio13));
					break;
			case 13:			
					rb.setButtonDrawable(rs
							.getDrawable(R.drawable.sel_radio14));
					break;
			case 14:
				rb.setButtonDrawable(rs
						.getDrawable(R.drawable.sel_radio15));
					break;
			case 15:			
				rb.setButtonDrawable(rs
						.getDrawable(R.drawable.sel_radio16));
				break;	
			case 16:			
				rb.setButtonDrawable(rs
						.getDrawable(R.drawable.sel_radio17));
				break;	
			case 17:			
				rb.setButtonDrawable(rs
						.getDrawable(R.drawable.sel_radio18));
				break;	
			case 18:			
				rb.setButtonDrawable(rs
						.getDrawable(R.drawable.sel_radio19));
				break;	
			case 19:			
					rb.setButtonDrawable(rs
							.getDrawable(R.drawable.sel_radio20));
					break;	
			}
			
			
			return rb;
		}
		
		
		// SCALE_3 and SCALE_20 are tested by separate if statements, not by the else-if chain that
		// starts at SCALE_5. The type holds one value at a time, so at most one branch applies.
		if (eAnswerTypeQuestion == ObjectInfo.AnswerTypes.SCALE_3) 			
			switch(i){
				case 0:
					rb.setButtonDrawable(rs
						.getDrawable(R.drawable.sel_radio1));
					break;	
				case 1:
					rb.setButtonDrawable(rs
						.getDrawable(R.drawable.sel_radio2_scale3));	
					break;
				case 2:			
					rb.setButtonDrawable(rs
						.getDrawable(R.drawable.sel_radio3_scale3));
					break;		
				
			}
		if (eAnswerTypeQuestion == ObjectInfo.AnswerTypes.SCALE_20)			
			switch(i){
				case 0:
					rb.setButtonDrawable(rs
						.getDrawable(R.drawable.sel_radio1));
					break;	
				case 1:
					rb.setButtonDrawable(rs
						.getDrawable(R.drawable.sel_radio2));
					break;	
				case 2:			
					rb.setButtonDrawable(rs
						.getDrawable(R.drawable.sel_radio3_red));
					break;	
				case 3:			
						rb.setButtonDrawable(rs
							.getDrawable(R.drawable.sel_radio4_r));
						break;		
				case 4:			
						rb.setButtonDrawable(rs
							.getDrawable(R.drawable.sel_radio5_r));
						break;		
				case 5:			
						rb.setButtonDrawable(rs
							.getDrawable(R.drawable.sel_radio6_yellow));
						break;	
				case 6:			
						rb.setButtonDrawable(rs
							.getDrawable(R.drawable.sel_radio7));
						break;	
				case 7:			
						rb.setButtonDrawable(rs
							.getDrawable(R.drawable.sel_radio8_y));
						break;		
				case 8:			
						rb.setButtonDrawable(rs
							.getDrawable(R.drawable.sel_radio9_y));
						break;		
				case 9:			
						rb.setButtonDrawable(rs
							.getDrawable(R.drawable.sel_radio10_y));
						break;		
				case 10:			
						rb.setButtonDrawable(rs
							.getDrawable(R.drawable.sel_radio11));
						break;				
				case 11:			
						rb.setButtonDrawable(rs
							.getDrawable(R.drawable.sel_radio12));
						break;		
				case 12:			
						rb.setButtonDrawable(rs
							.getDrawable(R.drawable.sel_radio13));
						break;			
				case 13:			
						rb.setButtonDrawable(rs
							.getDrawable(R.drawable.sel_radio14));
						break;				
				case 14:			
						rb.setButtonDrawable(rs
							.getDrawable(R.drawable.sel_radio15));
						break;				
				case 15:			
						rb.setButtonDrawable(rs
							.getDrawable(R.drawable.sel_radio16));
						break;				
				case 16:			
						rb.setButtonDrawable(rs
							.getDrawable(R.drawable.sel_radio17));
						break;				
				case 17:			
						rb.setButtonDrawable(rs
							.getDrawable(R.drawable.sel_radio18));
						break;				
				case 18:			
						rb.setButtonDrawable(rs
							.getDrawable(R.drawable.sel_radio19));
						break;				
				case 19:			
						rb.setButtonDrawable(rs
							.getDrawable(R.drawable.sel_radio20));
						break;				
				
			}
			// SCALE_5_v2 shares SCALE_5's buttons except at indexes 1 to 3, which use the scale3
			// and yellow variants.
			if (eAnswerTypeQuestion == ObjectInfo.AnswerTypes.SCALE_5 ||
					eAnswerTypeQuestion == ObjectInfo.AnswerTypes.SCALE_5_v2)		
				switch(i){
					case 0:
						rb.setButtonDrawable(rs.getDrawable(R.drawable.sel_radio1));
					break;	
					case 1:
						if (eAnswerTypeQuestion == ObjectInfo.AnswerTypes.SCALE_5_v2)
							rb.setButtonDrawable(rs.getDrawable(R.drawable.sel_radio2_scale3));
						else rb.setButtonDrawable(rs.getDrawable(R.drawable.sel_radio2));
					break;
					case 2:			
						if (eAnswerTypeQuestion == ObjectInfo.AnswerTypes.SCALE_5_v2)
							rb.setButtonDrawable(rs.getDrawable(R.drawable.sel_radio3_scale3));
						else rb.setButtonDrawable(rs.getDrawable(R.drawable.sel_radio3));
					break;		
					 	
					
					case 3:
						if (eAnswerTypeQuestion == ObjectInfo.AnswerTypes.SCALE_5_v2)
							rb.setButtonDrawable(rs.getDrawable(R.drawable.sel_radio4_yellow));
						else rb.setButtonDrawable(rs.getDrawable(R.drawable.sel_radio4));
					break;
					case 4:
						rb.setButtonDrawable(rs.getDrawable(R.drawable.sel_radio5));
					break;
					case 5:
						rb.setButtonDrawable(rs.getDrawable(R.drawable.sel_radio6));
					break;
			}			
			else 
				if (eAnswerTypeQuestion == ObjectInfo.AnswerTypes.SCALE_6)
					switch(i){
						case 0:
							rb.setButtonDrawable(rs.getDrawable(R.drawable.sel_radio0));
							break;
						case 1:
							rb.setButtonDrawable(rs.getDrawable(R.drawable.sel_radio1));
							break;	
						case 2:
							rb.setButtonDrawable(rs.getDrawable(R.drawable.sel_radio2_scale3));
							break;
						case 3:			
							rb.setButtonDrawable(rs.getDrawable(R.drawable.sel_radio3));
							
							break;		
							
						
						case 4:						
								rb.setButtonDrawable(rs.getDrawable(R.drawable.sel_radio4));
						break;
						case 5:
							rb.setButtonDrawable(rs.getDrawable(R.drawable.sel_radio5));
						break;
				}		
			else if (eAnswerTypeQuestion == ObjectInfo.AnswerTypes.SCALE_BELOW_EXPECTED)
				switch(i){
					case 0:
						rb.setButtonDrawable(rs.getDrawable(R.drawable.sel_radio_below_expected));
						break;
					case 1:
						rb.setButtonDrawable(rs.getDrawable(R.drawable.sel_radio_meets_expected));
						break;
						
				}
			else if (eAnswerTypeQuestion == ObjectInfo.AnswerTypes.SCALE_ABC)
				switch(i){
					case 0:
						rb.setButtonDrawable(rs.getDrawable(R.drawable.sel_radioa));
						break;
					case 1:
						rb.setButtonDrawable(rs.getDrawable(R.drawable.sel_radiob));
						break;
					case 2:
						rb.setButtonDrawable(rs.getDrawable(R.drawable.sel_radioc));
						break;
						
				}	
			else if (eAnswerTypeQuestion == ObjectInfo.AnswerTypes.SCALE_1_3_5)
				switch(i){
					case 0:
						rb.setButtonDrawable(rs.getDrawable(R.drawable.sel_radio1));
						break;
					case 1:
						rb.setButtonDrawable(rs.getDrawable(R.drawable.sel_radio3));
						break;
					case 2:
						rb.setButtonDrawable(rs.getDrawable(R.drawable.sel_radio5));
						break;
						
				}	
			else if (eAnswerTypeQuestion == ObjectInfo.AnswerTypes.SCALE_4)
			{
					switch(i) {
						case 0 :
							rb.setButtonDrawable(rs
									.getDrawable(R.drawable.sel_radio1));
							break;
						case 1:
							rb.setButtonDrawable(rs
									.getDrawable(R.drawable.sel_radio2_scale3));
							break;

						case 2:
							rb.setButtonDrawable(rs
									.getDrawable(R.drawable.sel_radio3_scale3));
							break;
						case 3:
							rb.setButtonDrawable(rs
									.getDrawable(R.drawable.sel_radio4));
							break;
					}
				}
			else if (eAnswerTypeQuestion == ObjectInfo.AnswerTypes.SCALE_4_v2)
			{
				switch(i) {
					case 0 :
						rb.setButtonDrawable(rs
								.getDrawable(R.drawable.sel_radio1_g));
						break;
					case 1:
						rb.setButtonDrawable(rs
								.getDrawable(R.drawable.sel_radio2_scale3));
						break;
					case 2:
						rb.setButtonDrawable(rs
								.getDrawable(R.drawable.sel_radio3));
						break;
					case 3:
						rb.setButtonDrawable(rs
								.getDrawable(R.drawable.sel_radio4_r));
						break;
				}
			}
			else if (eAnswerTypeQuestion == ObjectInfo.AnswerTypes.SCALE_0_4)
			{
				switch(i){
				case 0 : 
					rb.setButtonDrawable(rs
							.getDrawable(R.drawable.sel_radio0));
					break;
				case 1:
					rb.setButtonDrawable(rs
							.getDrawable(R.drawable.sel_radio1));
					break;
				case 2:
					rb.setButtonDrawable(rs
							.getDrawable(R.drawable.sel_radio2_scale3));
					break;	
				
				case 3:
					rb.setButtonDrawable(rs
							.getDrawable(R.drawable.sel_radio3_scale3));
					break;
				case 4:
					rb.setButtonDrawable(rs
							.getDrawable(R.drawable.sel_radio4));
					break;
				}
			}
			else if (eAnswerTypeQuestion == ObjectInfo.AnswerTypes.SCALE_0_2)
			{
				switch(i){
				case 0 : 
					rb.setButtonDrawable(rs
							.getDrawable(R.drawable.sel_radio0));
					break;
				case 1:
					rb.setButtonDrawable(rs
							.getDrawable(R.drawable.sel_radio1_y));
					break;
				case 2:
					rb.setButtonDrawable(rs
							.getDrawable(R.drawable.sel_radio2_g));
					break;				
				
			
				}
			}
			else if (eAnswerTypeQuestion == ObjectInfo.AnswerTypes.SCALE_0124)
			{
				switch(i){
				case 0 : 
					rb.setButtonDrawable(rs
							.getDrawable(R.drawable.sel_radio0));
					break;
				case 1:
					rb.setButtonDrawable(rs
							.getDrawable(R.drawable.sel_radio1_y));
					break;
				case 2:
					rb.setButtonDrawable(rs
							.getDrawable(R.drawable.sel_radio2_g));
					break;				
				case 3:
					rb.setButtonDrawable(rs
							.getDrawable(R.drawable.sel_radio4));
					break;
			
				}
			}
			else if (eAnswerTypeQuestion == ObjectInfo.AnswerTypes.SCALE_FULLEMPTY)						
				switch(i){
					case 0:
						rb.setButtonDrawable(rs.getDrawable(R.drawable.sel_radio_empty));
						break;
					case 1:
						rb.setButtonDrawable(rs.getDrawable(R.drawable.sel_radio_half_full));
						break;
					case 2:
						rb.setButtonDrawable(rs.getDrawable(R.drawable.sel_radio_full));
						break;
			}
			else if (eAnswerTypeQuestion == ObjectInfo.AnswerTypes.SCALE_YESNO)
				switch(i){
					case 0:
						rb.setButtonDrawable(rs
							.getDrawable(R.drawable.sel_radio_no));
						break;
					case 1:
						rb.setButtonDrawable(rs
							.getDrawable(R.drawable.sel_radio_yes));
						break;
				}
			else if (eAnswerTypeQuestion == ObjectInfo.AnswerTypes.SCALE_YESNO_INVERTED)
				switch(i){
				case 0:
					rb.setButtonDrawable(rs
						.getDrawable(R.drawable.sel_radio_yes_red));
					break;
				case 1:
					rb.setButtonDrawable(rs
						.getDrawable(R.drawable.sel_radio_no_green));
					break;
			}
			else if (eAnswerTypeQuestion == ObjectInfo.AnswerTypes.SCALE_10 ||
			eAnswerTypeQuestion == ObjectInfo.AnswerTypes.SCALE_10_6Red) 
			switch(i){
				case 0:
					rb.setButtonDrawable(rs
						.getDrawable(R.drawable.sel_radio1));
					break;
				case 1:
					rb.setButtonDrawable(rs
						.getDrawable(R.drawable.sel_radio2));
					break;	
				case 2:		
					rb.setButtonDrawable(rs
						.getDrawable(R.drawable.sel_radio3_red));
					break;	
				case 3:		
					// The two ten-point types differ from index 3 to 7: SCALE_10_6Red uses red
					// variants for indexes 3 to 5, where SCALE_10 uses yellow ones.
					if(eAnswerTypeQuestion == ObjectInfo.AnswerTypes.SCALE_10_6Red)
						rb.setButtonDrawable(rs
							.getDrawable(R.drawable.sel_radio4_r));
					else
						rb.setButtonDrawable(rs
							.getDrawable(R.drawable.sel_radio4_yellow));
					break;
				case 4:	
					if(eAnswerTypeQuestion == ObjectInfo.AnswerTypes.SCALE_10_6Red)
						rb.setButtonDrawable(rs
							.getDrawable(R.drawable.sel_radio5_r));
					else
						rb.setButtonDrawable(rs
							.getDrawable(R.drawable.sel_radio5_yellow));
					break;

				case 5:		
					if(eAnswerTypeQuestion == ObjectInfo.AnswerTypes.SCALE_10_6Red)
						rb.setButtonDrawable(rs
							.getDrawable(R.drawable.sel_radio6_red));
					else
						rb.setButtonDrawable(rs
							.getDrawable(R.drawable.sel_radio6_yellow));
					break;
				// Only for plain SCALE_10 does index 6 depend on the system type reported by
				// Globals, which switches it to a green variant for one system type.
				case 6:
					if(eAnswerTypeQuestion == ObjectInfo.AnswerTypes.SCALE_10_6Red)
						rb.setButtonDrawable(rs
							.getDrawable(R.drawable.sel_radio7));
					else
						if(Globals.GetSystemType()==Globals.eSystemTypes.Cordant)
							rb.setButtonDrawable(rs
									.getDrawable(R.drawable.sel_radio7_green));
						else rb.setButtonDrawable(rs
								.getDrawable(R.drawable.sel_radio7));
					break;
				case 7:
					if(eAnswerTypeQuestion == ObjectInfo.AnswerTypes.SCALE_10_6Red)
						rb.setButtonDrawable(rs
							.getDrawable(R.drawable.sel_radio8_y));
					else
						rb.setButtonDrawable(rs	
							.getDrawable(R.drawable.sel_radio8));
					break;
				case 8:
					rb.setButtonDrawable(rs
						.getDrawable(R.drawable.sel_radio9));
					break;
				case 9:
					rb.setButtonDrawable(rs
						.getDrawable(R.drawable.sel_radio10));
					break;
			}
			else if (eAnswerTypeQuestion == ObjectInfo.AnswerTypes.SCALE_0_10_noNA) 
			switch(i){
				// This scale maps index i to the selector numbered i, from sel_radio0 to
				// sel_radio10, while the other numeric scales above map index i to the selector
				// numbered i+1.
				case 0:
					rb.setButtonDrawable(rs
						.getDrawable(R.drawable.sel_radio0));
					break;	
				case 1:
					rb.setButtonDrawable(rs
						.getDrawable(R.drawable.sel_radio1));
				break;
				case 2:
					rb.setButtonDrawable(rs
						.getDrawable(R.drawable.sel_radio2));
					break;			
				case 3:		
					rb.setButtonDrawable(rs
						.getDrawable(R.drawable.sel_radio3_red));
					break;	
				case 4:		
					rb.setButtonDrawable(rs
						.getDrawable(R.drawable.sel_radio4_r));
					break;	
				case 5:		
					rb.setButtonDrawable(rs
						.getDrawable(R.drawable.sel_radio5_r));
					break;	
				case 6:		
					rb.setButtonDrawable(rs
								.getDrawable(R.drawable.sel_radio6_red));
				break;

				case 7:		
					rb.setButtonDrawable(rs
							.getDrawable(R.drawable.sel_radio7));
				break;
				case 8:		
					rb.setButtonDrawable(rs
						.getDrawable(R.drawable.sel_radio8_y));
				break;
				case 9:		
					rb.setButtonDrawable(rs
						.getDrawable(R.drawable.sel_radio9));
				break;
				case 10:		
						rb.setButtonDrawable(rs
							.getDrawable(R.drawable.sel_radio10));
					break;
			}			
			
			else if (eAnswerTypeQuestion == ObjectInfo.AnswerTypes.SCALE_15) 
			switch(i){
				case 0:
					rb.setButtonDrawable(rs
						.getDrawable(R.drawable.sel_radio1));
					break;
				case 1:
					rb.setButtonDrawable(rs
						.getDrawable(R.drawable.sel_radio2));
					break;	
				case 2:		
					rb.setButtonDrawable(rs
						.getDrawable(R.drawable.sel_radio3_red));
					break;	
				case 3:		
					
					rb.setButtonDrawable(rs
							.getDrawable(R.drawable.sel_radio4_r));
						break;
				case 4:	
					
					rb.setButtonDrawable(rs
							.getDrawable(R.drawable.sel_radio5_r));
						break;

				case 5:		
					
					rb.setButtonDrawable(rs
							.getDrawable(R.drawable.sel_radio6_yellow));
						break;
				case 6:
					
						rb.setButtonDrawable(rs
							.getDrawable(R.drawable.sel_radio7));
						break;
				case 7:
					
					rb.setButtonDrawable(rs	
						.getDrawable(R.drawable.sel_radio8_y));
					break;
				case 8:
					rb.setButtonDrawable(rs
						.getDrawable(R.drawable.sel_radio9_y));
					break;
				case 9:
					rb.setButtonDrawable(rs
						.getDrawable(R.drawable.sel_radio10_y));
					break;
				case 10:
					rb.setButtonDrawable(rs
						.getDrawable(R.drawable.sel_radio11));
					break;
				case 11:
					rb.setButtonDrawable(rs
						.getDrawable(R.drawable.sel_radio12));
					break;
				case 12:
					rb.setButtonDrawable(rs
						.getDrawable(R.drawable.sel_radio13));
					break;
				case 13:					
					rb.setButtonDrawable(rs
						.getDrawable(R.drawable.sel_radio14));
					break;
				case 14:
					rb.setButtonDrawable(rs
						.getDrawable(R.drawable.sel_radio15));
					break;
			}			
			else if (eAnswerTypeQuestion == ObjectInfo.AnswerTypes.SCALE_CUSTOM 
					|| eAnswerTypeQuestion == ObjectInfo.AnswerTypes.SCALE_CUSTOM_V2)
				return GetRadioButtonCustom(i, rs);
			
		
		// Returned for every non-custom type, including types with no branch above, such as
		// TEXT_ANSWER, which get a plain button.
		return rb;
	}
	/**
	 * Per-question settings keyed by config name, kept in load order; flag-like settings hold "1".
	 */
	public LinkedHashMap<String, String> mapQuestionConfig=new LinkedHashMap<String, String>();
	/**
	 * Dropdown choices from the Value array of a questions_dropdown config, stored as the text of
	 * each integer.
	 */
	public ArrayList<String> listSpinnerValues=new ArrayList<String>();
	/**
	 * Copies each config object's key and data into mapQuestionConfig and handles two keys
	 * specially. New entries add to what is already loaded, so loading twice duplicates list items
	 * while map values are overwritten. A failing entry is printed and skipped, but a map put done
	 * before the failure stays.
	 */
	public void LoadQuestionConfigs(JSONArray jsonConfigs) {
		for(int i=0;i<jsonConfigs.length();i++){
			try{
				JSONObject jsonObject=jsonConfigs.getJSONObject(i);
				// Missing, null or "true" data is stored as "1", and any other data keeps its
				// string form: {"key":"k","data":"true"} stores "1", while {"key":"k","data":"7"}
				// stores "7".
				if(jsonObject.has("data") && !jsonObject.isNull("data")&&  jsonObject.getString("data").compareTo("true") !=0)
				mapQuestionConfig.put(jsonObject.getString("key"), jsonObject.getString("data"));
				else mapQuestionConfig.put(jsonObject.getString("key"), "1");
				// compareTo(...)==0 is an exact, case-sensitive string match.
				if(jsonObject.getString("key").compareTo("questions_dropdown")==0){
					IsSpinner=true;
					// Here the choices come from Value, not data, and each must be readable as an
					// int; 3 is stored as "3".
					JSONArray jsonArray=jsonObject.getJSONArray("Value");
					
					for(int j=0;j<jsonArray.length();j++)
						listSpinnerValues.add(""+jsonArray.getInt(j));
				}
				else if(jsonObject.getString("key").compareTo("custom_labels")==0){
					IsSpinner=true;
					// The order of entries matters: a hide_not_available entry earlier in the
					// array keeps its value, while one later replaces this default "1".
					if(!mapQuestionConfig.containsKey("hide_not_available")){
						mapQuestionConfig.put("hide_not_available","1");
					}
					
					// The same data array was stored in the map above in its string form; here
					// each element is read as a label.
					JSONArray jsonArray=jsonObject.getJSONArray("data");
					for(int j=0;j<jsonArray.length();j++)
						arCustomLabels.add(jsonArray.getString(j));
				}
			}catch(Exception ex){				
				ex.printStackTrace();
			}
			
		}
			
	}
	/**
	 * Nested custom audit fields of this question; ClearImages also clears their images.
	 */
	ArrayList<CustomAuditField> arQuestionCafs = new ArrayList<CustomAuditField>();
	/**
	 * Replaces any previous custom audit fields with those parsed from cafs, in array order.
	 * Entries the parser returns as null are dropped. A JSONException skips only that entry and is
	 * kept in lastEx, so later entries still load.
	 */
	public void FillCafs(JSONArray cafs) {
		arQuestionCafs=new ArrayList<CustomAuditField>();
		for (int j = 0; j < cafs.length(); j++) {				
			try {
				CustomAuditField caf = CustomAuditField.CustomAuditFieldFromJson(cafs.getJSONObject(j));
				if (caf !=null)
					arQuestionCafs.add(caf);
			
			} catch (JSONException e) {
				lastEx=e;
			e.printStackTrace();
			}
		}
		
	}
}
