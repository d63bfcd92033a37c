/*
 * A question record that carries only the shared BaseModel fields.
 */
package com.quavatra.answer.model;

public class QuestionModel extends BaseModel {
}
