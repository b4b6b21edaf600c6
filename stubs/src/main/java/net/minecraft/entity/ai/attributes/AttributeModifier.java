// Stand-in for Minecraft (host, not rebuilt): net.minecraft.entity.ai.attributes.AttributeModifier, only the members the mod calls.
package net.minecraft.entity.ai.attributes;

import java.util.UUID;

public class AttributeModifier {
	public enum Operation {
		ADDITION, MULTIPLY_BASE, MULTIPLY_TOTAL;
		public int func_220372_a() { return ordinal(); }
		/**
		 * An unknown id throws ArrayIndexOutOfBoundsException here, where the game throws
		 * IllegalArgumentException.
		 */
		public static Operation func_220372_a(int id) { return values()[id]; }
	}

	private final UUID id;
	private final String name;
	private final double amount;
	private final Operation operation;

	public AttributeModifier(UUID id, String name, double amount, Operation operation) { this.id = id; this.name = name; this.amount = amount; this.operation = operation; }
	public AttributeModifier(String name, double amount, Operation operation) { this(UUID.randomUUID(), name, amount, operation); }
	public UUID func_111167_a() { return id; }
	public double func_111164_d() { return amount; }
	public Operation func_220375_c() { return operation; }
}
