// Stand-in for MNN's image processing header (MNN/ImageProcess.hpp), which no registry here serves:
// only the image format numbering that libmnn_plugin uses.
#pragma once

namespace MNN {
namespace CV {
enum ImageFormat { RGBA = 0, RGB = 1, BGR = 2, GRAY = 3, BGRA = 4 };
} // namespace CV
} // namespace MNN
