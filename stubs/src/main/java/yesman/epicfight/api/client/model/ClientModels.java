// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.api.client.model.ClientModels, only the members the mod calls.
package yesman.epicfight.api.client.model;

import yesman.epicfight.gameasset.Models;

/** The client side's built-in models. */
public class ClientModels extends Models<ClientModel> {
	public static final ClientModels LOGICAL_CLIENT = new ClientModels();

	public ClientModels() { super(ClientModel::new); }
}
