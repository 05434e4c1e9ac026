/*
 * Holds survey questions grouped into named categories, along with an id index and separate
 * popular, new and user question lists. Categories live in two parallel lists: mCategories holds
 * the names, and mQuestions holds each category's questions at the same index. addCategory and
 * removeCategory change both lists together. A question must be added through
 * addQuestionToCategory before addPopularQuestionWithId or addNewQuestionWithId can find it,
 * because those methods look ids up in the index. Getters return the live lists, so changes made
 * through them change the set.
 */
package com.quaratra.survey.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

class QuestionAnswerSet {

	/*======================================================================*\
	 * #Debugging
	 *======================================================================
	\*======================================================================*/
	
	private static final String	TAG						= "QuestionAnswerSet";
	private static final boolean	DEBUG					= false;
	
	/*======================================================================*\
	 * #Private Data Nodes
	 *======================================================================
	\*======================================================================*/

	/*======================================================================*\
	 * Question Answer Sets
	 * The outer ArrayList is the index of the category. The question ArrayLists are
	 * the category contents, in the order they were added.
	\*======================================================================*/
	
	private ArrayList<String> mCategories = new ArrayList<String>();
	/**
	 * Index i belongs to category name i in mCategories; changing either list directly, for
	 * example through getCategories, breaks that pairing and the bounds checks that use
	 * mCategories' size.
	 */
	private ArrayList<ArrayList<SingleQuestionAnswerSet>> mQuestions = new ArrayList<ArrayList<SingleQuestionAnswerSet>>();
	private ArrayList<SingleQuestionAnswerSet> mPopularQuestions = new ArrayList<SingleQuestionAnswerSet>();
	/**
	 * Filled only by addQuestionToCategory and pruned by removeCategory. A later question with the
	 * same id replaces the earlier map entry, although both remain in their category lists.
	 */
	private HashMap<Long, SingleQuestionAnswerSet> mIdToQuestionMap = new HashMap<Long, SingleQuestionAnswerSet>();
	
	private ArrayList<UserQuestionAnswerSet> mUserQuestions = new ArrayList<UserQuestionAnswerSet>();
	private Date mLastQuestionUpdate = null;
	private long mQuestionRevision = 0;
	private ArrayList<SingleQuestionAnswerSet> mNewQuestions = new ArrayList<SingleQuestionAnswerSet>();
	
	/*======================================================================*\
	 * #Public Interface Methods
	 *======================================================================
	\*======================================================================*/
	
	public QuestionAnswerSet()
	{
	}
	
	/**
	 * Categories, questions, the popular and new lists and the revision are always reset. make_new
	 * also empties the user questions, and clear_time also forgets the last update time; e.g.
	 * removeQuestions(false, true) keeps the user questions but sets the update time to null.
	 */
	public void removeQuestions( boolean make_new, boolean clear_time ) {
		this.mCategories.clear();
		this.mQuestions.clear();
		this.mPopularQuestions.clear();
		this.mNewQuestions.clear();
		this.mQuestionRevision = 0;
		if ( clear_time ) {
			this.mLastQuestionUpdate = null;
		}
		if ( make_new ) {
			this.mUserQuestions.clear();
		}
	}
	
	public ArrayList<String> getCategories() {
		return this.mCategories;
	}
	
	public void addCategory( String new_category ) {
		if ( new_category == null ) {
			throw new IllegalArgumentException();
		}
		this.mCategories.add( new_category );
		this.mQuestions.add( new ArrayList<SingleQuestionAnswerSet>() );
	}
	
	/**
	 * Removes this category's question ids from the index before dropping the category, so
	 * getQuestionForId stops finding them. Later categories shift down one index.
	 */
	public void removeCategory( int category_index ) {
		if ( ( category_index < 0 ) || ( category_index >= this.getCategories().size() ) ) {
			throw new IllegalArgumentException();
		}
		ArrayList<SingleQuestionAnswerSet> questions = this.mQuestions.get( category_index );
		for ( SingleQuestionAnswerSet question_set : questions ) {
			this.mIdToQuestionMap.remove( question_set.getId() );
		}
		this.mCategories.remove( category_index );
		this.mQuestions.remove( category_index );
	}
	
	public ArrayList<SingleQuestionAnswerSet> getQuestionsForCategory( int category_index ) {
		if ( ( category_index < 0 ) || ( category_index >= this.getCategories().size() ) ) {
			throw new IllegalArgumentException();
		}
		return this.mQuestions.get( category_index );
	}
	
	/**
	 * The index must name an existing category, from 0 to size-1; with two categories, index 2
	 * throws. The id index is updated before the question is appended.
	 */
	public void addQuestionToCategory( int category_index, SingleQuestionAnswerSet question ) {
		if ( ( category_index < 0 ) || ( category_index >= this.getCategories().size() ) || ( question == null ) ) {
			throw new IllegalArgumentException();
		}
		this.mIdToQuestionMap.put( question.getId(), question );
		ArrayList<SingleQuestionAnswerSet> cat_q_list = this.mQuestions.get( category_index );
		cat_q_list.add( question );
	}
	
	public ArrayList<SingleQuestionAnswerSet> getPopularQuestions() {
		return this.mPopularQuestions;
	}
	
	public ArrayList<SingleQuestionAnswerSet> getNewQuestions() {
		return this.mNewQuestions;
	}
	
	/**
	 * Unknown ids are ignored, so popular ids must arrive after their questions are added. Adding
	 * the same id twice lists the question twice.
	 */
	public void addPopularQuestionWithId( long new_pop_id ) {
		SingleQuestionAnswerSet question = this.mIdToQuestionMap.get( new_pop_id );
		if ( question != null ) {
			this.mPopularQuestions.add( question );
		}
	}
	
	/**
	 * Same lookup rule as addPopularQuestionWithId: an id not yet added through
	 * addQuestionToCategory is silently dropped.
	 */
	public void addNewQuestionWithId( long new_id ) {
		SingleQuestionAnswerSet question = this.mIdToQuestionMap.get( new_id );
		if ( question != null ) {
			this.mNewQuestions.add( question );
		}
	}
	
	public void removeAllPopularQuestions( ) {
		this.mPopularQuestions.clear();
	}

	public void removeAllNewQuestions( ) {
		this.mNewQuestions.clear();
	}
	
	public void removeAllUserQuestions( ) {
		this.mUserQuestions.clear();
	}
	
	/**
	 * Returns null for an id never added, or one whose category was removed.
	 */
	public SingleQuestionAnswerSet getQuestionForId( long question_id ) {
		return this.mIdToQuestionMap.get( question_id );
	}
	
	public ArrayList<UserQuestionAnswerSet> getUserQuestions( ) {
		return this.mUserQuestions;
	}
	
	public Date getLastUpdateTime() {
		return this.mLastQuestionUpdate;
	}
	
	public void setLastUpdateTime( Date update_time ) {
		this.mLastQuestionUpdate = update_time;
	}
	
	public void setLastUpdateTimeToNow() {
		this.mLastQuestionUpdate = new Date();
	}
	
	public long getQuestionRevision() {
		return this.mQuestionRevision;
	}
	
	public void setQuestionRevision( long revname ) {
		this.mQuestionRevision = revname;
	}
	
	
}
