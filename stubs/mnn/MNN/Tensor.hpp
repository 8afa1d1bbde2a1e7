// Stand-in for MNN's Tensor (MNN/Tensor.hpp), which no registry here serves: a float tensor kept in
// NCHW order, with only the members that libmnn_plugin calls.
#pragma once
#include <vector>

namespace MNN {
class Tensor {
public:
    enum DimensionType { CAFFE };

    explicit Tensor(const std::vector<int>& shape) : mShape(shape), mData(elementSize()) {}
    // A host tensor of the same shape as the given one
    Tensor(const Tensor* tensor, DimensionType type) : Tensor(tensor->mShape) {}

    const std::vector<int>& shape() const { return mShape; }
    int elementSize() const {
        int size = 1;
        for (int dimension : mShape) size *= dimension;
        return size;
    }
    template <typename T> T* host() const { return mData.data(); }
    bool copyFromHostTensor(const Tensor* hostTensor) { mData = hostTensor->mData; return true; }
    bool copyToHostTensor(Tensor* hostTensor) const { hostTensor->mData = mData; return true; }

private:
    std::vector<int> mShape;
    mutable std::vector<float> mData;
};
} // namespace MNN
