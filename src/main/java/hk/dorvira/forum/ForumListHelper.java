/*
 * Declares an empty abstract class with no fields or methods of its own.
 */
package hk.dorvira.forum;

public abstract class ForumListHelper
{
}
