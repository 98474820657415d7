/*
 * Supplies JCodeModel instances scoped to CodeGenerationScope. Each get call builds an unscoped
 * provider over the same Scopes, then asks that scope for the object stored under the JCodeModel
 * key, passing the unscoped provider to create it when absent.
 */
package org.parceler.codemodel;

import org.parceler.javaxinject.Provider;
import org.parceler.transfuse.CodeGenerationScope;
import org.parceler.transfuse.scope.Scope;
import org.parceler.transfuse.scope.ScopeKey;
import org.parceler.transfuse.scope.Scopes;

public class Parceler$$JCodeModel$$Provider$$0 implements Provider<JCodeModel> {

	private Scopes scopes;

        public Parceler$$JCodeModel$$Provider$$0(Scopes scopes){
        this.scopes = scopes;
    }

        @Override
        public JCodeModel get() {
    	Provider<JCodeModel> unscopedProvider = new Parceler$$JCodeModel$$UnscopedProvider$$0(scopes);
    	Scope scope = scopes.getScope(CodeGenerationScope.class);
    	JCodeModel scopedObject = (JCodeModel)scope.getScopedObject(ScopeKey.get(JCodeModel.class, "org.parceler.codemodel.JCodeModel"), unscopedProvider);
    	return scopedObject;
    }
}
