package org.rallavan.core;

import org.rallavan.core.concepts.Credential;
import org.rallavan.core.concepts.IdentityAndPersona;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.UnitOfWork;

// the core operations on users that a domain's handlers share
public interface RallavanCore {
	Credential newCredential(UnitOfWork uow, Relation r, String slot, String userid);
	IdentityAndPersona newIdentity(UnitOfWork uow, Relation r, String idSlot, String personaSlot);
	void saveCredential(Relation r, Credential cred);
}
