/*
 * Draws one ELK-routed edge as a dashed gray line ending in a closed triangular arrow head.
 * renderEdge clears the previous shapes and rebuilds both from the edge's current sections, so it
 * can be called again after every layout.
 */
package com.dorrolia.df.cybertriage.ui.graphview;

import javafx.scene.Group;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;

import org.eclipse.elk.graph.ElkEdge;
import org.eclipse.elk.graph.ElkEdgeSection;

public class FXEdge extends Group {

	private final Path linePath;
	private final Path arrorwHead;
	private static final double defaultArrowHeadSize = 8.0;
	
	public FXEdge() {
		linePath = new Path();
		arrorwHead = new Path();
		linePath.getStrokeDashArray().addAll(7.0, 3.0);
		linePath.setStroke(CTColor.GRAY_BORDER);
		arrorwHead.setStroke(CTColor.GRAY);
	}
	
	public void renderEdge(ElkEdge edge) {
		//Reset old states
		getChildren().clear();
		linePath.getElements().clear();
		arrorwHead.getElements().clear();
		
		double endY = 0;
		double endX = 0;
		double startX = 0;
		double startY = 0;
		
		// Each section becomes a straight segment from its start to its end; the arrow uses the
		// last section's points, and with no sections all four stay 0.
		for (ElkEdgeSection section : edge.getSections()) {
			linePath.getElements().add(new MoveTo(section.getStartX(), section.getStartY()));
			linePath.getElements().add(new LineTo(section.getEndX(), section.getEndY()));
			endY = section.getEndY();
			endX = section.getEndX();
			startX = section.getStartX();
			startY = section.getStartY();
			//the arrow head follows the last section
		}
		
		//Geometry
		double rotateL = Math.atan2(endY - startY, endX - startX) - Math.PI / 2;
		// For direction θ, cosL is -cos θ and sinL is sin θ, giving two points 8 units behind the
		// tip at ±30°; a rightward edge ending at (100, 50) gets about (93.07, 54) and (93.07,
		// 46).
		double cosL = Math.sin(rotateL);
		double sinL = Math.cos(rotateL);
		double leftX = (-0.5 * sinL + (Math.sqrt(3) / 2) * cosL) * defaultArrowHeadSize + endX;
		double leftY = (-0.5 * cosL - (Math.sqrt(3) / 2) * sinL) * defaultArrowHeadSize + endY;
		double rightX = (0.5 * sinL + (Math.sqrt(3) / 2) * cosL) * defaultArrowHeadSize + endX;
		double rightY = (0.5 * cosL - (Math.sqrt(3) / 2) * sinL) * defaultArrowHeadSize + endY;
		
		//Arrow head
		arrorwHead.getElements().add(new MoveTo(endX, endY));
		arrorwHead.getElements().add(new LineTo(leftX, leftY));
		arrorwHead.getElements().add(new LineTo(rightX, rightY));
		arrorwHead.getElements().add(new LineTo(endX, endY));
		
		// Added first, the head is painted under the line.
		getChildren().add(arrorwHead);
		getChildren().add(linePath);
	}
}
