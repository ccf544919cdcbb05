package com.garsanex.android.island;

import java.util.ArrayList;

import org.cocos2d.types.CGPoint;

public class Ellipse
{
	public float mRadiusA;               // Горизонтальная полуось эллипса
	public float mRadiusB;               // Вертикальная полуось эллипса
	public CGPoint mCenter;              // Координаты центра

	public Ellipse()
	{
		// Пустой конструктор по умолчанию
	}

	public Ellipse (float radiusA, float radiusB, CGPoint center)
	{
		this.mRadiusA = radiusA;
		this.mRadiusB = radiusB;
		this.mCenter = center;
	}

	/**
	 * Finds foci of given ellipse
	 * <p>
	 * Для заданного эллипса определяет фокусы
	 * @param ellipse Эллипс, для которого проводятся вычисления
	 */
	public static ArrayList<CGPoint> findEllipseFoci(Ellipse ellipse)
	{
		ArrayList<CGPoint> foci = new ArrayList<CGPoint>();
		// Находим смещение фокуса относительно центра эллипса
		CGPoint focFromCenter = CGPoint.zero();

		float mRandRsq = ellipse.mRadiusA * ellipse.mRadiusA - ellipse.mRadiusB * ellipse.mRadiusB;
		if(mRandRsq > 0.0f)
		{
			focFromCenter.x = (float)Math.sqrt(mRandRsq);
		}
		else
		{
			focFromCenter.y = (float)Math.sqrt(-mRandRsq);
		}

		// Находим глобальные координаты фокусов эллипса
		CGPoint globalFocFromCenter = CGPoint.ccpAdd(ellipse.mCenter, focFromCenter);
		CGPoint globalFocFromCenterRev = CGPoint.ccpSub(ellipse.mCenter, focFromCenter);
		// Добавляем координаты фокусов в искомое множество
		foci.add(globalFocFromCenter);
		foci.add(globalFocFromCenterRev);

		return foci;
	}

	/**
	 * Finds ellipses intersections and returns ArrayList with intersection points
	 * <p>
	 * Опередляет точки пересечения двух эллипсов
	 * @param ellipse1
	 * @param ellipse2
	 * @param startAngle
	 * @return ArrayList with intersections points
	 */
	public static ArrayList<CGPoint> findEllipsesIntersectionsStartingFromAngle(Ellipse ellipse1, Ellipse ellipse2, float startAngle)
	{
		ArrayList<CGPoint> resultPoints = new ArrayList<CGPoint>();
		float tempAngle = startAngle + (float)Math.PI * 2.0f;
		CGPoint point1 = CGPoint.zero();
		CGPoint point2 = CGPoint.zero();

		// Находим фокусы эллипса 2
		ArrayList<CGPoint> e2FociArray = findEllipseFoci(ellipse2);
		CGPoint e2Foc1 = e2FociArray.get(0);
		CGPoint e2Foc2 = e2FociArray.get(1);

		// Определяем длину большой оси эллипса 2 (сумма расстояний до фокусов для точек эллипса)
		float e2MaxRad = Math.max(ellipse2.mRadiusA, ellipse2.mRadiusB) * 2.0f;

		// Берём первую точку вдоль контура эллипса 1
		point1 = CGPoint.ccpAdd(ellipse1.mCenter, CGPoint.ccp(ellipse1.mRadiusA * (float)Math.cos(startAngle), ellipse1.mRadiusB * (float)Math.sin(startAngle)));
		// Вычисляем сумму расстояний от неё до фокусов эллипса 2
		float preUsedRad = CGPoint.ccpDistance(point1, e2Foc1) + CGPoint.ccpDistance(point1, e2Foc2);

		// Проходимся шагами в π/10 по контуру эллипса 1 для поиска точек его пересечения с эллипсом 2
		for(float angle = startAngle + 0.31415927f; angle < tempAngle + 0.31415927f / 2.0f; angle += 0.31415927f)
		{
			// Получаем вторую точку вдоль контура эллипса 1
			point2 = CGPoint.ccpAdd(ellipse1.mCenter, CGPoint.ccp(ellipse1.mRadiusA * (float)Math.cos(angle), ellipse1.mRadiusB * (float)Math.sin(angle)));
			// Вычисляем сумму расстояний от неё до фокусов эллипса 2
			float currUsedRad = CGPoint.ccpDistance(point2, e2Foc1) + CGPoint.ccpDistance(point2, e2Foc2);

			// Если сумма расстояний от первой точки до фокусов и сумма расстояний от второй точки до фокусов попадают в разные границы уравнения эллипса
			// это значит, что где-то между ними лежит точка, удовлетворяющая уравнению эллипса и находящаяся в пределах заданного отрезка
			if ((currUsedRad - e2MaxRad) * (preUsedRad - e2MaxRad) < 0)
			{
				float angle1, angle2;

				// Сравниваются значения углов точек относительно центра эллипса 2 и найденные значения углов записываются в переменные для дальнейшего поиска точки пересечения
				// Вычисляем координаты первой точки относительно центра эллипса 2
				CGPoint normalPoint1 = CGPoint.ccpSub(point1, ellipse2.mCenter);

				// Проецируем координаты первой точки на стандартную окружность
				normalPoint1.x /= ellipse2.mRadiusA;
				normalPoint1.y /= ellipse2.mRadiusB;

				// Определяем угол точки для первой из точек
				angle1 = (float)Math.asin(normalPoint1.y / CGPoint.ccpLength(normalPoint1));
				// asin alone gives only -π/2..π/2; points left of the centre are reflected into
				// the range -π..π.
				if(normalPoint1.x < 0.f)
					angle1 = angle1 > 0.0f ? (float)Math.PI - angle1 : (float)-Math.PI - angle1;

				// Получаем точку эллипса 2 с тем же самым значением угла
				CGPoint hPoint1 = CGPoint.ccpAdd(ellipse2.mCenter, CGPoint.ccp(ellipse2.mRadiusA * (float)Math.cos(angle1), ellipse2.mRadiusB * (float)Math.sin(angle1)));

				// Вычисляем координаты второй точки относительно центра эллипса 2
				CGPoint normalPoint2 = CGPoint.ccpSub(point2, ellipse2.mCenter);

				// Проецируем координаты второй точки на стандартную окружность
				normalPoint2.x /= ellipse2.mRadiusA;
				normalPoint2.y /= ellipse2.mRadiusB;

				// Определяем угол точки для второй из точек
				angle2 = (float)Math.asin(normalPoint2.y / CGPoint.ccpLength(normalPoint2));
				if(normalPoint2.x < 0.f)
					angle2 = angle2 > 0.0f ? (float)Math.PI - angle2 : (float)-Math.PI - angle2;

				// Получаем ещё одну точку эллипса 2 с тем же самым значением угла
				CGPoint hPoint2 = CGPoint.ccpAdd(ellipse2.mCenter, CGPoint.ccp(ellipse2.mRadiusA * (float)Math.cos(angle2), ellipse2.mRadiusB * (float)Math.sin(angle2)));

				// Находим точку пересечения отрезков
				CGPoint hitPoint = CGPoint.ccpIntersectPoint(point1, point2, hPoint1, hPoint2);

				// Добавляем полученную точку в массив результатов
				resultPoints.add(hitPoint);
			}

			// The current point becomes the start of the next segment, so each distance sum is
			// computed once.
			point1 = point2;
			preUsedRad = currUsedRad;
		}

		return resultPoints;
	}
}
