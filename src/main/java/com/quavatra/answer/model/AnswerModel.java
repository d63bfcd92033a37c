/*
 * An answer record: the shared BaseModel fields plus the question it answers.
 */
package com.quavatra.answer.model;

public class AnswerModel extends BaseModel {
	public QuestionModel question;
}
