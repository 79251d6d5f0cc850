package com.ibm.ejs.ns.CosNaming;

import java.util.Enumeration;

import org.omg.CosPropertyService.ConflictingProperty;

/**
 * The store holding the bindings and properties of one naming context. A
 * binding is identified by its context id and its name; the kind is kept but
 * not compared.
 */
public interface DataStore {

	public static class AlreadyBoundException extends Exception {
	}

	public static class NotFoundException extends Exception {
	}

	public static class NotEmptyException extends Exception {
	}

	/** Reads the stored bindings of the context, where the store caches them. */
	void populate();

	/** Adds the binding; AlreadyBoundException if its name is bound. */
	void bind(BindingBean b) throws AlreadyBoundException;

	/** Adds the binding, replacing any binding of its name. */
	void rebind(BindingBean b);

	/**
	 * Creates the context contextId and binds it as name in the context
	 * parentId.
	 */
	void create_context(String contextId, String parentId, String name) throws AlreadyBoundException;

	/** Fills in the ior and objectType of the binding named by b. */
	void resolve(BindingBean b) throws NotFoundException;

	/** Removes the binding named by b, with its properties. */
	void unbind(BindingBean b) throws NotFoundException;

	/**
	 * Removes the context. Unless checkedForEmpty, NotEmptyException if it
	 * still holds bindings.
	 */
	void destroy(boolean checkedForEmpty) throws NotEmptyException;

	/** The bindings of the context, as BindingBeans. */
	Enumeration list();

	void setBindingHome(BindingHome home);

	void setContextHome(ContextHome home);

	void setPropertyHome(PropertyHome home);

	/** Adds or replaces the property named by p. */
	void set_property(PropertyBean p) throws ConflictingProperty;

	/** Fills in the value of the property named by p. */
	void get_property(PropertyBean p) throws NotFoundException;

	/** Removes the property named by p. */
	void delete_property(PropertyBean p) throws NotFoundException;
}
